package com.valnovo.mobileclient.listener;

import com.valnovo.mobileclient.controllers.LoginController;

/**
 * Interface for all objects that give posibility to figure out name of stage represented with it
 */
public interface StageProvider {
    /**
     * Stage this object stands for in the login flow.
     */
    LoginController.Stage getStage();

    String getName2();
}
