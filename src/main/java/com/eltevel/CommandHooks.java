/*
 * Registers an /eltevel command with one literal subcommand per entry in ACTIONS, building the
 * Brigadier nodes entirely by reflection. Each subcommand runs through a dynamic proxy that
 * implements Brigadier's Command and passes its action name to runAction. runAction finds the
 * player who ran the command, gets or creates that player's haunt state in ElteVel.STATES, and
 * calls the static ElteVel method that matches the action. Success returns 1, and any failure is
 * printed to stderr and returns 0, or aborts the registration.
 */
package com.eltevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = ElteVel.MOD_ID)
public final class CommandHooks {
    /**
     * Each name becomes a subcommand and is also the key in the switch in runAction; a name with
     * no matching case would register but always return 0.
     */
    private static final String[] ACTIONS = {
        "trigger",
        "message",
        "confused",
        "glitch",
        "night",
        "flashback",
        "death",
        "weather",
        "leave",
        "reset"
    };

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        try {
            Object dispatcher = invokeNoArg(event, "getDispatcher");

            if (dispatcher == null) {
                System.err.println("[Echoes Below] Could not obtain Brigadier dispatcher.");
                return;
            }

            // The Brigadier classes are loaded through the dispatcher's own class loader, so they
            // are the same Class objects its methods declare; classes from another loader would be
            // distinct types, and the signature lookups below would find nothing.
            ClassLoader loader = dispatcher.getClass().getClassLoader();
            Class<?> literalClass = Class.forName("com.mojang.brigadier.builder.LiteralArgumentBuilder", true, loader);
            Class<?> commandClass = Class.forName("com.mojang.brigadier.Command", true, loader);
            Method literal = literalClass.getMethod("literal", String.class);

            Object root = literal.invoke(null, "eltevel");

            for (String action : ACTIONS) {
                Object node = literal.invoke(null, action);

                // Each action gets its own proxy, which holds the action name for runAction.
                Object command = makeCommandProxy(loader, commandClass, action);

                // Uses an exact match, because executes declares the Command interface itself as
                // its parameter.
                Method executes = findExactMethod(
                    node.getClass(),
                    "executes",
                    commandClass
                );

                if (executes == null) {
                    throw new NoSuchMethodException("Brigadier executes(Command)");
                }

                executes.invoke(node, command);

                // Uses an assignable match, because then declares a supertype of the node's
                // concrete builder class.
                Method then = findAssignableMethod(
                    root.getClass(),
                    "then",
                    node.getClass()
                );

                if (then == null) {
                    throw new NoSuchMethodException("Brigadier then(ArgumentBuilder)");
                }

                then.invoke(root, node);
            }

            Method register = findAssignableMethod(
                dispatcher.getClass(),
                "register",
                root.getClass()
            );

            if (register == null) {
                throw new NoSuchMethodException("Brigadier CommandDispatcher.register(...)");
            }

            // Registration comes last, so a failure while building leaves no partly built tree
            // registered.
            register.invoke(dispatcher, root);

        } catch (Throwable t) {
            System.err.println("[Echoes Below] Failed to register /eltevel commands.");
            t.printStackTrace();
        }
    }

    /**
     * The handler sends run with one argument, the command context, to runAction, answers
     * toString, hashCode and equals by identity, and returns a boxed 0 for any other method.
     */
    private static Object makeCommandProxy(ClassLoader loader, Class<?> commandClass, String action) {
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();

            if ("run".equals(name) && args != null && args.length == 1) {
                return runAction(args[0], action);
            }

            if ("toString".equals(name)) return "ElteVelCommand[" + action + "]";
            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
            // equals is true only when the argument is this same proxy, and a null args array
            // compares against null, giving false.
            if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);

            return 0;
        };

        return Proxy.newProxyInstance(
            loader,
            new Class<?>[]{commandClass},
            handler
        );
    }

    private static int runAction(Object ctx, String action) {
        try {
            Object source = invokeNoArg(ctx, "getSource");
            // A source with no server player, such as the server console, makes the command return
            // 0.
            Object player = findServerPlayer(source);

            if (player == null) return 0;

            Class<?> mod = Class.forName("com.eltevel.ElteVel");
            UUID uuid = (UUID) declared(mod, "extractUuid", Object.class).invoke(null, player);

            if (uuid == null) return 0;

            Field statesField = mod.getDeclaredField("STATES");
            statesField.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<UUID, Object> states = (Map<UUID, Object>) statesField.get(null);

            Class<?> stateClass = Class.forName("com.eltevel.ElteVel$HauntState");
            Object state = states.get(uuid);

            // A missing state is created and stored for every action except reset, so resetting an
            // unknown player adds no entry to the map.
            if (state == null && !"reset".equals(action)) {
                Constructor<?> ctor = stateClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                state = ctor.newInstance();
                states.put(uuid, state);
            }

            switch (action) {
                case "trigger":
                    invoke(mod, "startHaunting", player, stateClass, state);
                    break;

                // message and confused both start the haunt if needed and then send a message,
                // differing only in the boolean they pass, false or true.
                case "message":
                    ensureStarted(mod, stateClass, player, state);
                    invoke(mod, "sendCreepyMessage", player, stateClass, state, boolean.class, false);
                    break;

                case "confused":
                    ensureStarted(mod, stateClass, player, state);
                    invoke(mod, "sendCreepyMessage", player, stateClass, state, boolean.class, true);
                    break;

                case "glitch":
                    invoke(mod, "triggerGlitch", player, stateClass, state);
                    break;

                case "night":
                    invoke(mod, "triggerNight", player, stateClass, state);
                    break;

                case "flashback":
                    invoke(mod, "triggerFlashback", player, stateClass, state);
                    break;

                case "death":
                    invoke(mod, "fakeDeath", player, stateClass, state);
                    break;

                case "weather":
                    invoke(mod, "weatherOddity", player, stateClass, state);
                    break;

                case "leave":
                    invoke(mod, "fakeLeave", player, stateClass, state);
                    break;

                // reset takes only the player and no state, which is why it needs no state to
                // exist.
                case "reset":
                    declared(mod, "reset", Object.class).invoke(null, player);
                    break;

                default:
                    return 0;
            }

            // A return of 1 is the success count that Brigadier reports for one execution.
            return 1;

        } catch (Throwable t) {
            System.err.println("[Echoes Below] /eltevel " + action + " failed.");
            t.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the private started flag of the state and starts the haunt only when it is false, so
     * repeated messages do not restart it.
     */
    private static void ensureStarted(Class<?> mod, Class<?> stateClass, Object player, Object state) throws Exception {
        Field startedField = stateClass.getDeclaredField("started");
        startedField.setAccessible(true);

        if (!startedField.getBoolean(state)) {
            invoke(mod, "startHaunting", player, stateClass, state);
        }
    }

    /**
     * Calls a static ElteVel method with the signature (Object, HauntState).
     */
    private static void invoke(Class<?> mod, String name, Object player, Class<?> stateClass, Object state) throws Exception {
        declared(mod, name, Object.class, stateClass).invoke(null, player, state);
    }

    /**
     * Same as above with one extra parameter whose declared type is given, such as the primitive
     * boolean.
     */
    private static void invoke(Class<?> mod, String name, Object player, Class<?> stateClass, Object state, Class<?> extraType, Object extra) throws Exception {
        declared(mod, name, Object.class, stateClass, extraType).invoke(null, player, state, extra);
    }

    /**
     * getDeclaredMethod searches only the given class, so the target methods must be declared
     * directly on ElteVel.
     */
    private static Method declared(Class<?> cls, String name, Class<?>... params) throws Exception {
        Method m = cls.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    /**
     * getMethod matches only public methods, including inherited ones.
     */
    private static Object invokeNoArg(Object obj, String name) throws Exception {
        Method m = obj.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(obj);
    }

    /**
     * Returns the first non-null result of any public no-arg method whose return type name ends in
     * ServerPlayer; a method that throws, such as for a source that is not a player, is skipped.
     */
    private static Object findServerPlayer(Object source) {
        if (source == null) return null;

        try {
            for (Method m : source.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getReturnType().getName().endsWith("ServerPlayer")) {
                    try {
                        Object player = m.invoke(source);
                        if (player != null) return player;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        return null;
    }

    private static Method findExactMethod(Class<?> cls, String name, Class<?> parameterClass) {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getParameterCount() != 1) continue;

            Class<?> p = m.getParameterTypes()[0];

            if (p.equals(parameterClass)) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the first public single-argument method with this name whose parameter type accepts
     * parameterClass; the order of getMethods is unspecified, so if several overloads fit, the one
     * chosen is arbitrary.
     */
    private static Method findAssignableMethod(Class<?> cls, String name, Class<?> parameterClass) {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getParameterCount() != 1) continue;

            Class<?> p = m.getParameterTypes()[0];

            if (p.isAssignableFrom(parameterClass)) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private CommandHooks() {}
}
