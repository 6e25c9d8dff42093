// Stand-in for Mojang's brigadier CommandSyntaxException: a command line that cannot be parsed or run, with why.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
