package com.Nornetia.Android;

/**
 * Receives ClawActivity's lifecycle steps through ClawActivityCommon's Dispatch* methods.
 */
public interface ClawActivityCycleListener
{
	/**
	 * One callback per ClawActivity lifecycle step; implementations must provide all seven.
	 */
	void onActivityCreate();
	void onActivityStart();
	void onActivityRestart();
	void onActivityResume();
	void onActivityPause();
	void onActivityStop();
	void onActivityDestroy();
}
