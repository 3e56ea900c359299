package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IM kit's registry of extension modules, from which the input bar takes its
 * plugins.
 */
public class RongExtensionManager {
    private static final RongExtensionManager instance = new RongExtensionManager();
    private final List<IExtensionModule> modules = new ArrayList<>();

    public static RongExtensionManager getInstance() {
        return instance;
    }

    /** Back to the kit's default module alone. */
    synchronized void reset() {
        modules.clear();
        modules.add(new DefaultExtensionModule());
    }

    public synchronized List<IExtensionModule> getExtensionModules() {
        return new ArrayList<>(modules);
    }

    public synchronized void registerExtensionModule(IExtensionModule module) {
        modules.add(module);
    }

    public synchronized void unregisterExtensionModule(IExtensionModule module) {
        modules.remove(module);
    }
}
