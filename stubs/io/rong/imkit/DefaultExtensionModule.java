package io.rong.imkit;

import io.rong.callkit.AudioPlugin;
import io.rong.callkit.VideoPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IM kit's default extension module: the image plugin, and the audio and video
 * call plugins in private chats.
 */
public class DefaultExtensionModule implements IExtensionModule {
    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> plugins = new ArrayList<>();
        plugins.add(new ImagePlugin());
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            plugins.add(new AudioPlugin());
            plugins.add(new VideoPlugin());
        }
        return plugins;
    }
}
