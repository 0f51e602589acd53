package ch.so.agi.hop.vector.core;

/** Format-specific settings that a transform hands to a provider. */
public interface FormatOptions {
}
