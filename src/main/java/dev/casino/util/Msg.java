package dev.casino.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Tiny helpers for building Adventure {@link Component}s from ampersand-coded strings. */
public final class Msg {

    /**
     * One shared serializer for the class; it reads & codes, not the section sign.
     */
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();

    private Msg() {
    }

    /** Parse an &-coded string into a component; null becomes empty. */
    public static Component legacy(String raw) {
        return AMPERSAND.deserialize(raw == null ? "" : raw);
    }

    /** Coloured &-coded component that is NOT italic. */
    public static Component item(String raw) {
        // Item names and lore render italic by default, so italic is set to false rather than left
        // unset. An &o inside raw still makes its own span italic.
        return legacy(raw).decoration(TextDecoration.ITALIC, false);
    }

    /** Plain coloured text, no italic. */
    public static Component text(String raw, TextColor colour) {
        // Unlike legacy, raw is used as given, so & codes show up as literal text.
        return Component.text(raw, colour).decoration(TextDecoration.ITALIC, false);
    }

    /** Bold coloured text, no italic. */
    public static Component bold(String raw, TextColor colour) {
        return Component.text(raw, colour)
                .decoration(TextDecoration.BOLD, true)
                .decoration(TextDecoration.ITALIC, false);
    }

    /** A bare empty component. */
    public static Component blank() {
        return Component.empty();
    }

    public static Component good(String raw) {
        return text(raw, NamedTextColor.GREEN);
    }

    public static Component bad(String raw) {
        return text(raw, NamedTextColor.RED);
    }

    public static Component dim(String raw) {
        return text(raw, NamedTextColor.GRAY);
    }
}
