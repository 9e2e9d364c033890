/*
 * Stand-in for the host platform's form view of one bill: the stand-in has no screen, so it keeps
 * the fields and rows it was asked to refresh, in order, as "key#row".
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class BillFormView implements IFormView {

    private final List<String> updated = new ArrayList<>();

    @Override
    public void updateView(String key, int row) {
        updated.add(key + "#" + row);
    }

    public List<String> getUpdated() {
        return updated;
    }
}
