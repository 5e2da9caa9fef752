// Stand-in for Create's AllBlocks: only the members the mod calls, written from its callers.
package com.simibubi.create;

public class AllBlocks {
}
