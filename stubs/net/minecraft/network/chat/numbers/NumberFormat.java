// Stand-in for Minecraft's NumberFormat: how a score's number is shown (none is made here; a null one shows it plain).
package net.minecraft.network.chat.numbers;

public interface NumberFormat {
}
