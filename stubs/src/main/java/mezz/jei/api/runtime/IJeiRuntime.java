// Stand-in for JEI's IJeiRuntime: only the members the mod calls, written from its callers.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
}
