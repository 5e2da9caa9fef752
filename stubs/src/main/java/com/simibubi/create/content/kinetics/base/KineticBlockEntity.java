// Stand-in for Create's KineticBlockEntity: only the members the mod calls, written from its callers.
package com.simibubi.create.content.kinetics.base;

public abstract class KineticBlockEntity {
}
