// Stand-in for JEI's IGuiContainerHandler: only the members the mod calls, written from its callers.
package mezz.jei.api.gui.handlers;

public interface IGuiContainerHandler<T> {
}
