/*
 * Holds two fixed maps from token name to a six-digit "#rrggbb" color string, one for each theme.
 * Both maps carry the same 26 keys in the same order. They run from base surfaces and text,
 * through primary and accent, to the four status families, each with a soft tint and a matching
 * soft-text.
 */
package africa.aquaops.tech.ui

/**
 * The shipped design tokens, light and dark, including the muted surface
 * tints (`*-soft`, `*-soft-text`).
 */
object DefaultTokens {
    /**
     * If a key is added here but not to dark, Map.get returns null for that token under the dark
     * theme, so the two key sets must stay identical.
     */
    val light: Map<String, String> = mapOf(
        "background" to "#f0f4f8", "surface" to "#ffffff",
        "surface-muted" to "#e7ebee", "border" to "#cfd6dd",
        "border-soft" to "#eef1f5", "text" to "#0b1b2b",
        "text-muted" to "#52667a", "text-subtle" to "#6d859d",
        "primary" to "#0b7fab", "primary-foreground" to "#ffffff",
        "primary-soft" to "#eff8fb", "primary-soft-text" to "#0e5d7b",
        "accent" to "#1dece4",
        "success" to "#15915f", "success-soft" to "#effaf6",
        "success-soft-text" to "#17734e",
        "warning" to "#d98a06", "warning-soft" to "#fcf6ee",
        "warning-soft-text" to "#7f540a",
        "danger" to "#d6414a", "danger-soft" to "#f9f0f1",
        "danger-soft-text" to "#6d1d22", "danger-foreground" to "#ffffff",
        "info" to "#2f6fe0", "info-soft" to "#f0f3fa",
        "info-soft-text" to "#173873",
    )

    /**
     * Here surface-muted and border-soft share one value, and both foreground tokens repeat
     * light's text value; they are separate entries, so editing one leaves the others unchanged.
     */
    val dark: Map<String, String> = mapOf(
        "background" to "#0d1f30", "surface" to "#133353",
        "surface-muted" to "#184572", "border" to "#1b5997",
        "border-soft" to "#184572", "text" to "#f3f5f6",
        "text-muted" to "#b0bdc9", "text-subtle" to "#8b9eb1",
        "primary" to "#49c4f3", "primary-foreground" to "#0b1b2b",
        "primary-soft" to "#092834", "primary-soft-text" to "#b6e5f6",
        "accent" to "#4cf0e9",
        "success" to "#56e6ac", "success-soft" to "#0c3122",
        "success-soft-text" to "#bbf2dc",
        "warning" to "#fab542", "warning-soft" to "#362407",
        "warning-soft-text" to "#f9dfb3",
        "danger" to "#dd6067", "danger-soft" to "#2e0f11",
        "danger-soft-text" to "#eebfc1", "danger-foreground" to "#0b1b2b",
        "info" to "#568ae6", "info-soft" to "#0c1a31",
        "info-soft-text" to "#bbcff1",
    )
}
