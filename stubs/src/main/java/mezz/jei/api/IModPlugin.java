// Stand-in for JEI's IModPlugin: only the members the mod calls, written from its callers.
package mezz.jei.api;

public interface IModPlugin {
}
