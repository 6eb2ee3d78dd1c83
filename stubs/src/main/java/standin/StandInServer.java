// Stand-in for a Minecraft server, not a real one and not Bukkit's code: it loads ObtaVex from
// plugin.yml, hands it the players, events, commands and ticks that a server would, and is driven
// by lines typed at its console (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {
    private final File folder;
    private final PrintStream out;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private Set<String> commands;
    private JavaPlugin plugin;
    private long tick;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "target/server"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }

    /** Loads the plug-in named by plugin.yml on the class path and enables it. */
    @SuppressWarnings("unchecked")
    public void start() throws ReflectiveOperationException, java.io.IOException {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        commands = ((Map<String, Object>) description.get("commands")).keySet();
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new File(folder, "plugins/" + name), logger);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** One console line; every line but wait is followed by one tick. */
    public void handle(String line) {
        line = line.trim();
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("wait")) {
            for (int i = Integer.parseInt(rest); i > 0; i--) {
                tick();
            }
            return;
        }
        if (words[0].equals("join")) {
            players.put(rest, new StandInPlayer(rest));
            out.println(rest + " joined the game");
        } else if (words[0].equals("op")) {
            players.get(rest).op = true;
            out.println("Made " + rest + " a server operator");
        } else if (words[0].startsWith("/")) {
            dispatchCommand(this, line.substring(1));
        } else {
            act(players.get(words[0]), rest);
        }
        tick();
    }

    private void act(StandInPlayer player, String action) {
        if (action.startsWith("/")) {
            player.performCommand(action.substring(1));
            return;
        }
        String[] words = action.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        InventoryView view = player.getOpenInventory();
        switch (words[0]) {
            case "chat":
                player.closeInventory();
                // Listeners run at once on the console thread, and the line sent ignores any
                // change they make to message, format or recipients; Bukkit usually fires this
                // event off the main thread.
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, arg);
                callEvent(chat);
                if (!chat.isCancelled()) {
                    players.values().forEach(p -> p.sendMessage("<" + player.getName() + "> " + arg));
                }
                break;
            case "click":
                int slot = Integer.parseInt(arg);
                InventoryClickEvent click = new InventoryClickEvent(view, slot);
                callEvent(click);
                if (!click.isCancelled()) {
                    // The taken item replaces the main-hand item; in Bukkit it would go to the
                    // cursor.
                    player.hands.setItemInMainHand(view.getTopInventory().getItem(slot));
                    view.getTopInventory().setItem(slot, null);
                }
                break;
            case "close":
                player.closeInventory();
                break;
            case "book":
                String[] parts = arg.split("\\|", -1);
                Meta meta = new Meta();
                meta.title = parts[0];
                meta.pages = Arrays.asList(parts).subList(1, parts.length);
                // Cancelling the event or setting new meta on it is not checked; the book always
                // lands in the main hand.
                callEvent(new PlayerEditBookEvent(player, meta));
                ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
                book.setItemMeta(meta);
                player.hands.setItemInMainHand(book);
                break;
            case "look":
                out.println("View: " + plain(view.getTitle()));
                Inventory top = view.getTopInventory();
                for (int i = 0; i < top.getSize(); i++) {
                    ItemStack item = top.getItem(i);
                    if (item != null) {
                        out.println("  " + i + " " + item.getType() + " " + plain(item.getItemMeta().getDisplayName())
                                + " " + plain(item.getItemMeta().getLore()));
                    }
                }
                out.println("  main hand " + player.hands.main.getType() + ", off hand " + player.hands.off.getType());
                break;
            default:
                out.println("Unknown line: " + action);
        }
    }

    /**
     * Time moves only here, one tick per console line or per count of wait, not twenty times a
     * second as on a running server.
     */
    private void tick() {
        tick++;
        List<Task> due = new ArrayList<>();
        tasks.removeIf(task -> task.due() <= tick && due.add(task));
        due.forEach(task -> task.work().run());
    }

    /**
     * A handler's exception stops the remaining handlers and reaches the caller wrapped in
     * IllegalStateException; Bukkit logs it and goes on to the other listeners.
     */
    private void callEvent(Object event) {
        for (Registration registration : registrations) {
            if (registration.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    registration.method().invoke(registration.listener(), event);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static String plain(Object text) {
        return String.valueOf(text).replaceAll("\u00a7.", "");
    }

    /**
     * Only public methods are found, and the owner, priority and ignoreCancelled are not read, so
     * handlers run in getMethods order even for cancelled events; Bukkit also finds private
     * handlers, sorts by priority and honours ignoreCancelled.
     */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                registrations.add(new Registration(listener, method));
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable work) {
        return runTaskLater(owner, work, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable work, long delay) {
        Task task = new Task(tick + Math.max(1, delay), work);
        tasks.add(task);
        return task;
    }

    /**
     * Aliases from plugin.yml are not matched and onCommand's false result is dropped, where
     * Bukkit would show the command's usage text.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        out.println(sender.getName() + " issued server command: /" + commandLine);
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase();
        if (!commands.contains(label)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    /**
     * The owner is dropped and the size is not checked, where Bukkit rejects a chest size that is
     * not a multiple of 9.
     */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Gui(size, title);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        out.println("[CONSOLE] " + plain(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    private record Registration(Listener listener, Method method) {
    }

    private record Task(long due, Runnable work) implements BukkitTask {
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final Hands hands = new Hands();
        private final InventoryView own;
        private InventoryView view;
        private boolean op;

        StandInPlayer(String name) {
            this.name = name;
            own = new InventoryView(new Gui(0, "Inventory"), this, "Inventory");
            view = own;
        }

        @Override
        public String getName() {
            return name;
        }

        /** As an offline-mode server makes it, so a saved cooldown holds after a restart. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + plain(message));
        }

        /**
         * Every permission follows op status alone, ignoring defaults declared in plugin.yml and
         * any permission attachment.
         */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public World getWorld() {
            return () -> "world";
        }

        @Override
        public PlayerInventory getInventory() {
            return hands;
        }

        @Override
        public InventoryView getOpenInventory() {
            return view;
        }

        /**
         * No InventoryOpenEvent is fired, unlike Bukkit.
         */
        @Override
        public InventoryView openInventory(Inventory inventory) {
            closeInventory();
            view = new InventoryView(inventory, this, ((Gui) inventory).title);
            return view;
        }

        @Override
        public void closeInventory() {
            if (view != own) {
                InventoryView closing = view;
                view = own;
                callEvent(new InventoryCloseEvent(closing));
            }
        }

        @Override
        public boolean performCommand(String command) {
            return dispatchCommand(this, command);
        }
    }

    private static class Hands implements PlayerInventory {
        private ItemStack main = new ItemStack(Material.AIR);
        private ItemStack off = new ItemStack(Material.AIR);

        @Override
        public ItemStack getItemInMainHand() {
            return main;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            main = item == null ? new ItemStack(Material.AIR) : item;
        }

        @Override
        public ItemStack getItemInOffHand() {
            return off;
        }

        @Override
        public void setItemInOffHand(ItemStack item) {
            off = item == null ? new ItemStack(Material.AIR) : item;
        }
    }

    private static class Gui implements Inventory {
        private final ItemStack[] items;
        private final String title;

        Gui(int size, String title) {
            items = new ItemStack[size];
            this.title = title;
        }

        @Override
        public int getSize() {
            return items.length;
        }

        @Override
        public ItemStack getItem(int index) {
            return items[index];
        }

        @Override
        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }
    }

    /** An item's name and lore, and a book's title and pages. */
    public static class Meta implements BookMeta {
        private String displayName = "";
        private List<String> lore = new ArrayList<>();
        private String title;
        private List<String> pages = new ArrayList<>();

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public List<String> getLore() {
            return lore;
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore;
        }

        @Override
        public boolean hasTitle() {
            return title != null && !title.isEmpty();
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public List<String> getPages() {
            return pages;
        }
    }
}
