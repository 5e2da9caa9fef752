// Stand-in for Create's OpenEndedPipe: only the members the mod calls, written from its callers.
package com.simibubi.create.content.fluids;

public class OpenEndedPipe {
}
