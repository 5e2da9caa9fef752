// Stand-in for Minecraft's DifficultyInstance: the local difficulty handed to spawning code.
package net.minecraft.world;

public class DifficultyInstance {
}
