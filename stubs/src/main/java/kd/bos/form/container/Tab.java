// Plain stand-in for the host platform: a tab container; remembers the active page.
package kd.bos.form.container;

public class Tab extends Container {
    private String activePage;

    public void activeTab(String pageId) {
        this.activePage = pageId;
    }
}
