/*
 * Empty subclass of BaseConstants, so its inherited members are reachable from this package.
 */
package com.sellera.neondot;

import com.solvelio.base.BaseConstants;

public class Constants extends BaseConstants {
}
