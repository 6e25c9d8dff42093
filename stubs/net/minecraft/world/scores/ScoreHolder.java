// Stand-in for Minecraft's ScoreHolder: what a scoreboard keeps scores for, known by its scoreboard name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
