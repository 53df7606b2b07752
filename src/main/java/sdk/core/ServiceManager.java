/*
 * Singleton registry of config services, keyed by class name and kept in registration order.
 * Building the instance first initializes AnalyticsLogger, then registers the config and time
 * services ahead of the business services. checkServices later walks them in that same order on a
 * background thread. getService looks a service up by its class, so it returns null before
 * getInstance has run, and also for a class whose creation failed.
 */
package sdk.core;

import app.tracking.AnalyticsLogger;
import sdk.core.util.ErrorReporter;

import com.valrera.android.xsbusi.service.BaseService;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.TaskService;
import com.valrera.android.xsbusi.service.TimeService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceManager {
    /**
     * Static flag that makes checkServices return early while a pass is marked as running.
     * volatile makes a reset done on one thread visible to the next thread.
     */
    public static volatile boolean checking = false;
    public static ServiceManager instance;
    /**
     * LinkedHashMap keeps registration order, which is the order checkServices visits. Registering
     * a class twice replaces its earlier instance.
     */
    public static Map<String, BaseService> services = new LinkedHashMap<>();

    public static synchronized ServiceManager getInstance() {
        if (instance == null) instance = new ServiceManager();
        return instance;
    }

    public ServiceManager() {
        initServices();
    }

    public static Map getServices() {
        return services;
    }

    public static boolean isChecking() {
        return checking;
    }

    public void initServices() {
        // 基础数据类初始化
        AnalyticsLogger.init();
        registerService(InitConfigService.class);
        registerService(TimeService.class);
        // Runs after the config and time services, so the business services come later in the
        // check order.
        registerBizServices(AnalyticsLogger.getBizId());
    }

    public void checkServices() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (isChecking()) return;
                    setChecking(true);
                    Iterator<Map.Entry<String, BaseService>> iterator = ServiceManager.getServices().entrySet().iterator();
                    while (iterator.hasNext()) {
                        BaseService service = iterator.next().getValue();
                        // Each service is updated and waited on before the next one starts, so
                        // updates run one after another.
                        service.checkConfigUpdate();
                        service.waitForUpdate();
                    }
                    setChecking(false);
                } catch (Exception e) {
                    ErrorReporter.report("ERROR_ServiceManager_checkService", e);
                    setChecking(false);
                }
            }
        }.start();
    }

    public static boolean setChecking(boolean checking) {
        ServiceManager.checking = checking;
        return checking;
    }

    public final <T extends BaseService> void registerService(Class<T> clz) {
        try {
            // The class needs a public no-argument constructor; if creation throws, the class
            // stays unregistered.
            services.put(clz.getName(), clz.newInstance());
        } catch (Exception e) {
        }
    }

    public static <T extends BaseService> T getService(Class<T> clz) {
        return (T) services.get(clz.getName());
    }

    public void registerBizServices(int bizId) {
        registerService(RedPacketServiceV3.class);
        registerService(GameDataService.class);
        registerService(WithdrawServiceV5.class);
        registerService(LuckDrawServiceV3.class);
        registerService(TaskService.class);
    }
}
