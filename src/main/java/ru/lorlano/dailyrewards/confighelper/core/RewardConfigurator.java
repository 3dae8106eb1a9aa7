/*
 * Declares RewardConfigurator as a public class with no fields or methods.
 */
package ru.lorlano.dailyrewards.confighelper.core;

public class RewardConfigurator {
}
