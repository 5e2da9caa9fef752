// Stand-in for JEI's VanillaTypes: only the members the mod calls, written from its callers.
package mezz.jei.api.constants;

public class VanillaTypes {
}
