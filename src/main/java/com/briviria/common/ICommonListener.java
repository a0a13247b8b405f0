package com.briviria.common;

/**
 * Results of CommonPlugin's dialogs, handed back to the game.
 */
public interface ICommonListener {
    void onDialogReturnResult(boolean result);

    void onDialogReturn();
}
