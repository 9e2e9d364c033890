/*
 * Stand-in for the host platform's form view, as the form hands it to the helpers.
 */
package kd.bos.form;

public interface IFormView {

    void updateView(String key, int row);
}
