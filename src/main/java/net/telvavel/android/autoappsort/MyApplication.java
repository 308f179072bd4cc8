package net.telvavel.android.autoappsort;

import android.app.Application;
import android.content.Context;

import net.telvavel.android.autoappsort.utils.CacheManager;

/**
 * 앱 전반에서 Context 를 쉽게 접근하도록 하기 위한 클래스
 * AndroidManifest.xml 의 application android:name 에 등록해야 함
 */
public class MyApplication extends Application {

	public static Context appContext;

	// 일종의 생성자의 역할
	@Override
	public void onCreate() {
		super.onCreate();
		// CacheManager gets the application context, so it stays valid beyond any single activity.
		CacheManager.setContext(getApplicationContext());
		appContext = getApplicationContext();
	}
}
