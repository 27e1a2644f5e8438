package com.talnoria.jpzclim.utils.ait;

/**
 * Type of users 
 */
public interface AitContactType {
    // robot
    int ROBOT = 1;
    // group member
    int TEAM_MEMBER = 2;

}
