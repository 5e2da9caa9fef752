// Stand-in for Create's BlazeBurnerBlockEntity: only the members the mod calls, written from its callers.
package com.simibubi.create.content.processing.burner;

public class BlazeBurnerBlockEntity {
}
