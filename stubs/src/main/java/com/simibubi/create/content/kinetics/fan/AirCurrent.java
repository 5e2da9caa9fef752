// Stand-in for Create's AirCurrent: only the members the mod calls, written from its callers.
package com.simibubi.create.content.kinetics.fan;

public class AirCurrent {
}
