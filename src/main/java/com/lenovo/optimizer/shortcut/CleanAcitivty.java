package com.lenovo.optimizer.shortcut;

import com.lenovo.optimizer.SysClearOneKeyActivity2;

/**
 * The one-key clean screen under the name the home-screen shortcut starts: the one-key optimize
 * screen.
 */
public class CleanAcitivty extends SysClearOneKeyActivity2 {
}
