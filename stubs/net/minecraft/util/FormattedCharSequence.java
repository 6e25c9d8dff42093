// Stand-in for Minecraft's FormattedCharSequence: styled characters fed one by one to a sink.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds each character to the sink; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);
}
