package fi.dormeza.vowifi.application.ipcall;

/**
 * Base of the call screen's panels (the dialpad): a panel is shown while its content is visible.
 */
public abstract class PanelFragment extends BaseCallFragment {

    /**
     * Panels keep no visibility of their own; this is only the content's visibility.
     */
    final boolean isPanelVisible() {
        return isContentVisible();
    }
}
