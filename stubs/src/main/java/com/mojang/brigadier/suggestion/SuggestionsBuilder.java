// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder: keeps what starts with the typed part.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining.toLowerCase(Locale.ROOT);
    }

    public SuggestionsBuilder suggest(String text) {
        // Brigadier instead keeps any text but one equal to the typed part.
        if (text.toLowerCase(Locale.ROOT).startsWith(remaining)) suggestions.add(text);
        return this;
    }

    public CompletableFuture<List<String>> buildFuture() {
        return CompletableFuture.completedFuture(suggestions);
    }
}
