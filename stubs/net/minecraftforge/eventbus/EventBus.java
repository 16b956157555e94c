// Stand-in of Forge 47 for Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus what the stand-in server needs.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object target, Method method, SubscribeEvent subscription) {
    }

    /** Kept in priority order, HIGHEST first. */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Given every event: a lambda's event type can't be read here, and only FMLCommonSetupEvent is posted on the mod bus. */
    private final List<Consumer<Event>> consumers = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            SubscribeEvent subscription = method.getAnnotation(SubscribeEvent.class);
            if (subscription != null && method.getParameterCount() == 1) listeners.add(new Listener(target, method, subscription));
        }
        listeners.sort(Comparator.comparing(listener -> listener.subscription().priority()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        consumers.add((Consumer<Event>) listener);
    }

    @Override
    public boolean post(Event event) {
        for (Consumer<Event> consumer : consumers) consumer.accept(event);
        for (Listener listener : listeners) {
            if (!listener.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                listener.method().invoke(listener.target(), event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException cause ? cause : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /** Stand-in only: forgets every listener, so that a test can load the mod afresh. */
    public void unregisterAll() {
        listeners.clear();
        consumers.clear();
    }
}
