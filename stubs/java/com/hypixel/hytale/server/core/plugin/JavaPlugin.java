/*
 * Stand-in for the Hytale server API (not the real one): the base class of a plug-in. The host
 * constructs it, loads the configs it asked for, then runs setup, start and at the end shutdown.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.util.Config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;
    private final List<Config<?>> configs = new ArrayList<>();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new HytaleLogger(init.name());
    }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public HytaleLogger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    protected final <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
        Config<T> config = new Config<>(init.dataDirectory(), name, codec);
        configs.add(config);
        return config;
    }

    public List<Config<?>> getConfigs() {
        return configs;
    }

    public final void runSetup() {
        setup();
    }

    public final void runStart() {
        start();
    }

    public final void runShutdown() {
        shutdown();
    }

    public static final class CommandRegistry {
        private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

        public void registerCommand(AbstractCommand command) {
            commands.add(command);
        }

        public List<AbstractCommand> getCommands() {
            return commands;
        }
    }

    public static final class EventRegistry {
        private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <E> void register(Class<E> type, Consumer<E> handler) {
            handlers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
        }

        public void dispatch(Object event) {
            handlers.getOrDefault(event.getClass(), List.of()).forEach(handler -> handler.accept(event));
        }
    }
}
