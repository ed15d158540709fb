package app.text;

import util.AppUtils;

/**
 * Declares no members of its own; everything comes from AppUtils.
 */
public abstract class AbstractHelper extends AppUtils {
}
