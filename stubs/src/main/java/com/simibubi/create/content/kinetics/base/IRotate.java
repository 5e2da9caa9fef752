// Stand-in for Create's IRotate: only the members the mod calls, written from its callers.
package com.simibubi.create.content.kinetics.base;

public interface IRotate {
}
