/*
 * Stand-in for the host platform's language resources: the stand-in has no translations, so a
 * text is its default, formatted with the arguments when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... params) {
        return params == null || params.length == 0 ? description : String.format(description, params);
    }
}
