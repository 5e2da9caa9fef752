// Stand-in for JEI's IGuiHandlerRegistration: only the members the mod calls, written from its callers.
package mezz.jei.api.registration;

public interface IGuiHandlerRegistration {
}
