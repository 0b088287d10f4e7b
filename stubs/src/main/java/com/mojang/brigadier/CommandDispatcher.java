// Stand-in for Brigadier's CommandDispatcher: walks the registered tree one whitespace-separated token at a time.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> parsed = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        // Splitting on whitespace leaves no quoted arguments, which Brigadier's reader allows.
        for (String token : input.trim().split("\\s+")) {
            node = match(candidates, token, source, parsed);
            candidates = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, parsed));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> candidates, String token, S source,
                                        Map<String, Object> parsed) throws CommandSyntaxException {
        CommandSyntaxException failure = null;
        // The first passing candidate in registration order wins, whereas Brigadier prefers a
        // matching literal over argument siblings.
        for (ArgumentBuilder<S, ?> candidate : candidates) {
            if (!candidate.getRequirement().test(source)) continue;
            try {
                if (candidate.matches(token, parsed)) return candidate;
            } catch (CommandSyntaxException exception) {
                failure = exception;
            }
        }
        throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command at '" + token + "'");
    }
}
