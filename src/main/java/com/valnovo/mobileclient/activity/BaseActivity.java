package com.valnovo.mobileclient.activity;

/**
 * Base class for FieldWarrior Activity
 */
public abstract class BaseActivity
    extends EventAwareActivity
{

}
