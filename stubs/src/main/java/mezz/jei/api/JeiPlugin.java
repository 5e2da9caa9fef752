// Stand-in for JEI's JeiPlugin: only the members the mod calls, written from its callers.
package mezz.jei.api;

public @interface JeiPlugin {
}
