// Stand-in for Brigadier's LiteralArgumentBuilder: a fixed word.
package com.mojang.brigadier.builder;

import java.util.Map;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    public boolean matches(String token, Map<String, Object> parsed) {
        // Brigadier matches in built command nodes, not in the builder.
        return literal.equals(token);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
