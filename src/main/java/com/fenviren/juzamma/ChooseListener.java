/*
 * Declares the one hook that IntentChooserModel consults before it returns a chosen activity's
 * intent.
 */
package com.fenviren.juzamma;

/**
 * Told when IntentChooserModel is about to hand out a chosen activity. Returning true takes the
 * choice over: the model then returns no intent and records nothing.
 */
interface ChooseListener
{
    boolean onChooseActivity();
}
