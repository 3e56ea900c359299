/*
 * Replaces the IM kit's default extension module with one whose plugin list is filtered and put in
 * a fixed order. setMyExtensionModule swaps the registered DefaultExtensionModule for a new
 * instance built from a phone number and a doctor flag. The kit then calls getPluginModules for
 * each conversation type. In private chats with isDoctor "0", the like plugin and, when a number
 * is set, a new CallWelviTorPlugin are added to the inherited plugins.
 */
package com.welvitor.push;

import io.rong.callkit.AudioPlugin;
import io.rong.callkit.VideoPlugin;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义会话扩展栏的插件及其顺序
 *
 */
public class InteractionExtension extends DefaultExtensionModule {
    private InteractionPlugin interactionPlugin;
    private CallWelviTorPlugin callWelviTorPlugin;
    private String welvitorTel = null;
    private String isDoctor = "0";
    public InteractionExtension(String tel, String isDoctor){
        this.interactionPlugin = new InteractionPlugin();
        this.welvitorTel = tel;
        this.isDoctor = isDoctor;
    }
    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> pluginModules = super.getPluginModules(conversationType);
        Map<Integer, IPluginModule> pluginMap = new HashMap<Integer, IPluginModule>();
        List<IPluginModule> pluginShow = new ArrayList<IPluginModule>();

        // isDoctor must be non-null.
        if ((Conversation.ConversationType.PRIVATE == conversationType) && isDoctor.equals("0")) {
            pluginModules.add(interactionPlugin);
            if (welvitorTel != null){
                callWelviTorPlugin = new CallWelviTorPlugin(welvitorTel);
                pluginModules.add(callWelviTorPlugin);
            }
        }
        // Each plugin is put into a slot by its class: image in 0, like in 1, dialer in 2. Any
        // other plugin, audio and video included, gets no slot and is dropped. A second plugin of
        // the same class overwrites the first. Example: [Image, Audio, Video, Interaction,
        // CallWelviTor] becomes [Image, Interaction, CallWelviTor].
        for (int i = 0; i < pluginModules.size(); i++) {
            IPluginModule pluginItem = pluginModules.get(i);
            if (pluginItem instanceof ImagePlugin) {
                pluginMap.put(0, pluginItem);
            } else if (pluginItem instanceof InteractionPlugin) {
                pluginMap.put(1, pluginItem);
            } else if (pluginItem instanceof CallWelviTorPlugin){
                pluginMap.put(2, pluginItem);
            } else if (pluginItem instanceof AudioPlugin){

            } else if (pluginItem instanceof VideoPlugin){

            }
        }
        // Slots are read in ascending order and empty ones are skipped, so a missing plugin leaves
        // no gap.
        for (int j = 0; j < 5; j++) {
            if (pluginMap.get(j) != null) {
                pluginShow.add(pluginMap.get(j));
            }
        }

        return pluginShow;
    }

    /**
     * The swap happens only when the manager returns a list that contains a
     * DefaultExtensionModule. Because this class extends DefaultExtensionModule, a later call
     * finds and replaces the instance registered before.
     */
    public static void setMyExtensionModule(String tel, String isDoctor){
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        IExtensionModule defaultModule = null;
        if (moduleList != null){
            for (IExtensionModule module : moduleList){
                if (module instanceof DefaultExtensionModule){
                    defaultModule = module;
                    break;
                }
            }
            if (defaultModule != null){
                RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule);
                RongExtensionManager.getInstance().registerExtensionModule(new InteractionExtension(tel, isDoctor));
            }
        }
    }
}
