// Stand-in for Mojang's brigadier CommandDispatcher: the tree of registered commands; it parses a command line
// word by word along the tree (literals before arguments) and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns nothing here, whereas Brigadier's register builds the node and returns it.
     */
    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    /** Runs [input] (without its slash) for [source]; an unknown, incomplete or malformed line throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                reader.skip();
            }
            ArgumentBuilder<S, ?> next = null;
            int start = reader.getCursor();
            for (ArgumentBuilder<S, ?> child : sorted(children)) {
                reader.setCursor(start);
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (reader.readUnquotedString().equals(literal.getLiteral())) { next = child; break; }
                } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    // Only the first argument child is tried, and a failed parse throws at once;
                    // Brigadier tries each argument child in turn and keeps a successful parse.
                    arguments.put(argument.getName(), argument.getType().parse(reader));
                    next = child;
                    break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private List<ArgumentBuilder<S, ?>> sorted(List<ArgumentBuilder<S, ?>> nodes) {
        List<ArgumentBuilder<S, ?>> list = new ArrayList<>(nodes);
        list.sort(Comparator.comparingInt(n -> n instanceof LiteralArgumentBuilder ? 0 : 1));
        return list;
    }
}
