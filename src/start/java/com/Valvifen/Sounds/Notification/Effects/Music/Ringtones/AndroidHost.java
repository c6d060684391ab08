package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

// Plays Android's part under Robolectric, and no more: it creates each service the app starts or
// binds, hands bound services' binders back, delivers start intents (an intent service handles
// them on its own thread, which is waited for), runs AsyncTasks on a background thread and idles
// the main looper so local broadcasts arrive.
public final class AndroidHost {
	private final Application application = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApplication = shadowOf(application);
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private final AtomicInteger backgroundTasks = new AtomicInteger();
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	private int startId;

	public AndroidHost() {
		// The device has its shared storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			backgroundTasks.incrementAndGet();
			background.execute(command);
		});
	}

	// The running instance of a service, created on first use.
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return (T)controller.get();
	}

	// Makes bindService hand out the service's binder, for an intent naming just the service or
	// one of the given actions. Robolectric lists bind intents with the started ones; these are
	// not delivered as starts.
	public <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
		T service = service(serviceClass);
		ComponentName component = new ComponentName(application, serviceClass);
		IBinder binder = service.onBind(null);
		List<Intent> intents = new ArrayList<>();
		intents.add(new Intent(application, serviceClass));
		for (String action : actions) {
			intents.add(new Intent(action, null, application, serviceClass));
		}
		for (Intent intent : intents) {
			shadowApplication.setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
			bindIntents.add(new Intent.FilterComparison(intent));
		}
		return service;
	}

	// Delivers one start intent, and waits while an intent service handles it.
	public void start(Intent intent) {
		Service service = service(classOf(intent));
		service.onStartCommand(intent, 0, ++startId);
		if (service instanceof IntentService) {
			Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(looper).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> classOf(Intent intent) {
		try {
			return (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// Runs everything that is due until nothing more is: start intents, background tasks and the
	// main looper's messages.
	public void settle() {
		for (int round = 0; round < 200; round++) {
			boolean worked = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowApplication.getNextStartedService()) != null) {
				if (!bindIntents.contains(new Intent.FilterComparison(next))) {
					start(next);
				}
				worked = true;
			}
			if (backgroundTasks.getAndSet(0) > 0) {
				try {
					background.submit(() -> { }).get();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				worked = true;
			}
			if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}
}
