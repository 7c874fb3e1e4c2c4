package net.lanlanor.newgp.activities;

/**
 * Base of the splash screen.
 */
public class BaseActivity2 extends BaseActivity {
}
