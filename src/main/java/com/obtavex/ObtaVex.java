/*
 * Collects player reviews on a Bukkit server and writes each one as a text file in the plugin's
 * reviews folder. There are two routes: a menu-and-chat flow, and an edited book whose title
 * starts with "ObtaVex:". /review opens the first menu, onInventoryClick moves the player to chat
 * entry, onPlayerChat captures one line and reopens a second input menu, and a click there saves
 * the file. Per-player progress lives in activeSessions keyed by UUID. Review filenames and one
 * shared read cursor serve /readreviews. Cooldown timestamps are kept in the plugin config under
 * "cooldowns.<uuid>" and written to disk on each submission.
 */
package com.obtavex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin entry point and its own event listener, so every handler below shares
 * the fields of this single instance.
 */
public class ObtaVex extends JavaPlugin implements Listener {
    /**
     * Set once in onEnable; every save and read resolves filenames against this folder.
     */
    private File reviewsFolder;
    /**
     * Holds bare filenames, not paths. The order is whatever listFiles gave at startup, with each
     * new submission appended. The 1-based numbers shown by "/readreviews list" index into this
     * list.
     */
    private List<String> reviewFiles = new ArrayList<>();
    /**
     * One cursor shared by every sender of /readreviews, not one per player. It always stays
     * within 0 to size-1 through the modulo steps in onCommand.
     */
    private int readIndex = 0;
    
    // Track active review sessions
    private Map<UUID, ReviewSession> activeSessions = new ConcurrentHashMap<>();
    
    // Constants
    private static final String GUI_TITLE = ChatColor.DARK_PURPLE + "ObtaVex - Submit a Review";
    
    /**
     * Runs once at enable. The folder is created before loadReviewFiles so the listing has a
     * directory to read, and listeners are registered last.
     */
    @Override
    public void onEnable() {
        // Copies the bundled config only when none exists on disk. Later reads of cooldown-time,
        // submission-commands and notify-admins-on-submit then find default values.
        saveDefaultConfig();
        
        // Initialize reviews folder
        reviewsFolder = new File(getDataFolder(), "reviews");
        // The mkdirs result is not checked. If the folder is still missing, listFiles returns null
        // and loadReviewFiles leaves the list empty.
        if (!reviewsFolder.exists()) {
            reviewsFolder.mkdirs();
        }
        
        // Load existing review files
        loadReviewFiles();
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        getLogger().info("ObtaVex has been enabled!");
    }
    
    @Override
    public void onDisable() {
        getLogger().info("ObtaVex has been disabled!");
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Both commands are handled here. Returning false for any other name lets Bukkit print the
        // command's usage text.
        if (cmd.getName().equalsIgnoreCase("review")) {
            // Only /review requires a player, since it opens an inventory. /readreviews below also
            // accepts the console.
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can use this command!");
                return true;
            }
            
            Player player = (Player) sender;
            
            // Handle reset subcommand
            if (args.length > 0 && args[0].equalsIgnoreCase("reset")) {
                activeSessions.remove(player.getUniqueId());
                player.sendMessage(ChatColor.GREEN + "Your review session has been reset.");
                return true;
            }
            
            // Check cooldown
            if (!checkCooldown(player)) {
                long remainingTime = getCooldownTime(player);
                player.sendMessage(ChatColor.RED + "You need to wait " + formatTime(remainingTime) + 
                                  " before submitting another review.");
                return true;
            }
            
            // Check if player already has an active review session
            if (activeSessions.containsKey(player.getUniqueId())) {
                player.sendMessage(ChatColor.RED + "You are already writing a review! Use '/review reset' to cancel your current review.");
                return true;
            }
            
            // Open the review selection GUI
            openReviewGui(player);
            return true;
        }
        else if (cmd.getName().equalsIgnoreCase("readreviews")) {
            // Check permission
            if (!sender.hasPermission("obtavex.read")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to read reviews!");
                return true;
            }
            
            // Check if there are reviews
            if (reviewFiles.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "There are no reviews to read!");
                return true;
            }
            
            // Handle navigation arguments
            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("next")) {
                    // Wraps forward. With 3 reviews and readIndex 2, (2 + 1) % 3 gives 0, the
                    // first review.
                    readIndex = (readIndex + 1) % reviewFiles.size();
                } else if (args[0].equalsIgnoreCase("prev")) {
                    // Adding the size before the modulo keeps the result non-negative. With 3
                    // reviews and readIndex 0, (0 - 1 + 3) % 3 gives 2, the last review.
                    readIndex = (readIndex - 1 + reviewFiles.size()) % reviewFiles.size();
                } else if (args[0].equalsIgnoreCase("list")) {
                    sender.sendMessage(ChatColor.GREEN + "Available reviews: " + reviewFiles.size());
                    for (int i = 0; i < reviewFiles.size(); i++) {
                        String filename = reviewFiles.get(i);
                        sender.sendMessage(ChatColor.GRAY + "[" + (i + 1) + "] " + ChatColor.YELLOW + filename);
                    }
                    return true;
                }
            }
            
            // Read the current review
            try {
                String filename = reviewFiles.get(readIndex);
                Path filePath = Paths.get(reviewsFolder.getPath(), filename);
                // Reads the whole file with the platform default charset and sends it as one chat
                // message, header lines included.
                String content = new String(Files.readAllBytes(filePath));
                
                sender.sendMessage(ChatColor.GREEN + "Review " + (readIndex + 1) + " of " + reviewFiles.size() + 
                                 ": " + ChatColor.YELLOW + filename);
                sender.sendMessage(ChatColor.WHITE + content);
                sender.sendMessage(ChatColor.GRAY + "Use /readreviews next or /readreviews prev to navigate reviews.");
                
            } catch (IOException e) {
                // On a read failure the cursor stays where it was, so the next call retries the
                // same file.
                sender.sendMessage(ChatColor.RED + "Error reading review file!");
                e.printStackTrace();
            }
            
            return true;
        }
        
        // Reached only for a command name other than the two above.
        return false;
    }
    
    @EventHandler
    public void onBookEdit(PlayerEditBookEvent event) {
        // getNewBookMeta is the content the book will hold after this edit. Books without a title,
        // or whose title lacks the case-sensitive "ObtaVex:" prefix, are ignored entirely.
        BookMeta meta = event.getNewBookMeta();
        if (meta.hasTitle() && meta.getTitle().startsWith("ObtaVex:")) {
            Player player = event.getPlayer();
            
            // Check cooldown
            if (!checkCooldown(player)) {
                player.sendMessage(ChatColor.RED + "You need to wait " + formatTime(getCooldownTime(player)) + 
                                  " before submitting another review.");
                return;
            }
            
            // Check if the book has content
            List<String> pages = meta.getPages();
            // Only the first page is tested for blank text. A book whose first page has text is
            // saved with every page, blank later pages included.
            if (pages.isEmpty() || pages.get(0).trim().isEmpty()) {
                player.sendMessage(ChatColor.RED + "Your review cannot be empty!");
                return;
            }
            
            // Save the review content
            saveReview(player, meta);
            
            // Remove the book from player's hand on the next tick
            Bukkit.getScheduler().runTask(this, () -> {
                // Try to remove the book from the player's hand
                if (player.getInventory().getItemInMainHand().getType() == Material.WRITTEN_BOOK ||
                    player.getInventory().getItemInMainHand().getType() == Material.WRITABLE_BOOK) {
                    // This runs one tick later so the edit is applied first. It clears the main
                    // hand if it holds either book type, then the off hand the same way. The
                    // success message is sent even if neither hand held a book.
                    player.getInventory().setItemInMainHand(null);
                }
                
                // Also check offhand just in case
                if (player.getInventory().getItemInOffHand().getType() == Material.WRITTEN_BOOK ||
                    player.getInventory().getItemInOffHand().getType() == Material.WRITABLE_BOOK) {
                    player.getInventory().setItemInOffHand(null);
                }
                
                // Send success message
                player.sendMessage(ChatColor.GREEN + "Your review has been submitted. Thank you!");
            });
        }
    }
    
    /**
     * Menus are recognised only by the title of the open view. Any inventory with one of these two
     * titles gets every click cancelled, whichever slot was clicked.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        // getCurrentItem is the stack in the clicked slot. It can be null, for example for a click
        // outside the window, hence the null check below.
        ItemStack clickedItem = event.getCurrentItem();
        
        // Handle the main review GUI
        if (event.getView().getTitle().equals(GUI_TITLE)) {
            // Cancel all clicks in our GUI to prevent item theft
            event.setCancelled(true);
            
            // Make sure they clicked on something
            if (clickedItem == null || clickedItem.getType() == Material.AIR) {
                // Clicks on empty slots are already cancelled above and need no further handling.
                return;
            }
            
            // Handle click based on item type
            if (clickedItem.getType() == Material.EMERALD_BLOCK && 
                clickedItem.getItemMeta().getDisplayName().contains("Submit Review")) {
                
                // Get their review session
                ReviewSession session = activeSessions.get(player.getUniqueId());
                
                // Check if they have content to submit
                if (session != null && !session.getContent().isEmpty()) {
                    // Save the review
                    saveReviewFromSession(player, session);
                    
                    // Close the inventory and clear their session
                    player.closeInventory();
                    // closeInventory fires the close handler while the session still exists. That
                    // handler schedules a 60-tick check, but by then this line has removed the
                    // session, so the check finds null and sends nothing.
                    activeSessions.remove(player.getUniqueId());
                    
                    // The confirmation and cooldown follow the save. saveReviewFromSession reports
                    // its own IO errors, and this message is still sent after a failed write.
                    player.sendMessage(ChatColor.GREEN + "Your review has been submitted. Thank you!");
                    
                    // Set cooldown
                    setCooldown(player);
                } else {
                    // Covers both a missing session and one whose content is still empty.
                    player.sendMessage(ChatColor.RED + "You cannot submit an empty review!");
                }
            }
            else if (clickedItem.getType() == Material.BOOK && 
                     clickedItem.getItemMeta().getDisplayName().contains("Write Review")) {
                
                // Close current GUI
                player.closeInventory();
                
                // Create a new session if they don't have one
                if (!activeSessions.containsKey(player.getUniqueId())) {
                    // Normally the session already exists from openReviewGui. It is recreated here
                    // if an expiry task removed it in the meantime.
                    activeSessions.put(player.getUniqueId(), new ReviewSession());
                }
                
                ReviewSession session = activeSessions.get(player.getUniqueId());
                // closeInventory above runs while this flag is still false. The close handler
                // therefore schedules its 60-tick check before the flag is set here and the input
                // menu opens.
                session.setWritingInChat(true);
                
                // Open the review input menu
                openReviewInputInterface(player);
            }
            else if (clickedItem.getType() == Material.REDSTONE_BLOCK && 
                     clickedItem.getItemMeta().getDisplayName().contains("Cancel")) {
                
                // Close inventory and remove session
                player.closeInventory();
                // Closing first lets the close handler run while the session still exists. Its
                // delayed task then finds the session gone and sends nothing.
                activeSessions.remove(player.getUniqueId());
                player.sendMessage(ChatColor.RED + "Review cancelled.");
            }
        }
        // Handle the review input GUI
        else if (event.getView().getTitle().equals(ChatColor.DARK_PURPLE + "Submit Your Review")) {
            // Cancel all clicks to prevent item theft
            event.setCancelled(true);
            
            // Make sure they clicked on something
            if (clickedItem == null || clickedItem.getType() == Material.AIR) {
                return;
            }
            
            // Fetched once for both buttons. It may be null if an expiry task already removed the
            // session.
            ReviewSession session = activeSessions.get(player.getUniqueId());
            
            // Handle submit button
            if (clickedItem.getType() == Material.EMERALD_BLOCK) {
                if (session != null && !session.getContent().isEmpty()) {
                    // Save the review
                    saveReviewFromSession(player, session);
                    
                    // Close the inventory and clear their session
                    player.closeInventory();
                    activeSessions.remove(player.getUniqueId());
                    
                    player.sendMessage(ChatColor.GREEN + "Your review has been submitted. Thank you!");
                    
                    // Set cooldown
                    setCooldown(player);
                } else {
                    // Reached when the chat line never arrived or the session was already removed.
                    player.sendMessage(ChatColor.RED + "Please type your review before submitting!");
                }
            } 
            // Handle cancel button
            else if (clickedItem.getType() == Material.REDSTONE_BLOCK) {
                // Close the inventory and remove session
                player.closeInventory();
                // Same order as the first menu's cancel: close, then remove, so the delayed close
                // task finds no session.
                activeSessions.remove(player.getUniqueId());
                player.sendMessage(ChatColor.RED + "Review cancelled.");
            }
            // Ignore other interactions
        }
    }
    
    /**
     * The writingInChat flag separates closing a menu to type in chat, which keeps the session,
     * from closing it to leave. Only the second case schedules removal.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        // Read at close time. The delayed tasks below re-read the map because the session may be
        // removed or replaced before they run.
        ReviewSession session = activeSessions.get(player.getUniqueId());
        
        // Check if this was our review GUI
        if (event.getView().getTitle().equals(GUI_TITLE) && session != null && !session.isWritingInChat()) {
            // If they closed the inventory without writing in chat, add a small delay before removing the session
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // Only expire the session if they have no other GUI open
                ReviewSession currentSession = activeSessions.get(player.getUniqueId());
                // Runs 60 ticks after the close, which is 3 seconds at 20 ticks per second. It
                // removes the session only if one still exists and the view then open is titled
                // "Inventory"; any other open menu keeps it.
                if (currentSession != null && player.getOpenInventory().getTitle().equals("Inventory")) {
                    activeSessions.remove(player.getUniqueId());
                    player.sendMessage(ChatColor.YELLOW + "Your review session has expired. Use /review to start a new one.");
                }
            }, 60L); // 3 seconds delay 
        }
        
        // Also handle the review input GUI closing
        if (event.getView().getTitle().equals(ChatColor.DARK_PURPLE + "Submit Your Review") && 
            session != null && !session.isWritingInChat()) {
            
            // Small delay to avoid conflicts with GUI transitions
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // Cancel the session if it still exists
                ReviewSession currentSession = activeSessions.get(player.getUniqueId());
                // Runs 20 ticks after the input menu closes. It removes whatever session exists at
                // that moment, without checking which menu is open or whether it is the same
                // session object.
                if (currentSession != null) {
                    activeSessions.remove(player.getUniqueId());
                    player.sendMessage(ChatColor.YELLOW + "Review cancelled. Use /review to start a new one.");
                }
            }, 20L); // 1 second delay
        }
    }
    
    /**
     * Edits the top inventory of whatever view is currently open, and does nothing unless its
     * title is the input menu's. It must therefore run after openReviewInputInterface in the same
     * task. It relies on that method's layout: the book at 11, submit at 15 and instructions at 4.
     */
    private void updateReviewInputInterface(Player player, String reviewContent) {
        InventoryView view = player.getOpenInventory();
        Inventory inventory = view.getTopInventory();
        
        // Checking the title keeps this from editing an unrelated inventory the player may have
        // open.
        if (view.getTitle().equals(ChatColor.DARK_PURPLE + "Submit Your Review")) {
            // Update the review content display
            ItemStack reviewItem = inventory.getItem(11);
            // The slot is null only if the menu was not built by openReviewInputInterface.
            if (reviewItem != null) {
                ItemMeta reviewMeta = reviewItem.getItemMeta();
                reviewMeta.setDisplayName(ChatColor.GREEN + "Your Review");
                
                List<String> reviewLore = new ArrayList<>();
                
                // Shorten content longer than 40 chars to 37 chars plus "..."
                if (reviewContent.length() > 40) {
                    // Lore shows at most 40 visible characters. A 50-character message becomes its
                    // first 37 characters plus "...", while a message of exactly 40 characters is
                    // shown whole.
                    reviewLore.add(ChatColor.WHITE + reviewContent.substring(0, 37) + "...");
                } else {
                    reviewLore.add(ChatColor.WHITE + reviewContent);
                }
                
                // Setting the edited meta back on the stack is what makes the change show in the
                // open inventory.
                reviewMeta.setLore(reviewLore);
                reviewItem.setItemMeta(reviewMeta);
            }
            
            // Enable the submit button
            ItemStack submitButton = new ItemStack(Material.EMERALD_BLOCK);
            ItemMeta submitMeta = submitButton.getItemMeta();
            submitMeta.setDisplayName(ChatColor.GREEN + "Submit Review");
            List<String> submitLore = new ArrayList<>();
            submitLore.add(ChatColor.GRAY + "Click to submit your review");
            submitMeta.setLore(submitLore);
            submitButton.setItemMeta(submitMeta);
            inventory.setItem(15, submitButton);
            
            // Update to indicate they've already typed a review
            ItemStack instructions = inventory.getItem(4);
            // Only the instruction text is replaced. The item stays paper, so clicks on it are
            // still ignored.
            if (instructions != null) {
                ItemMeta instructionsMeta = instructions.getItemMeta();
                instructionsMeta.setDisplayName(ChatColor.YELLOW + "Review Ready");
                List<String> instructionsLore = new ArrayList<>();
                instructionsLore.add(ChatColor.GRAY + "Your review has been recorded");
                instructionsLore.add(ChatColor.GRAY + "Click Submit to confirm");
                instructionsMeta.setLore(instructionsLore);
                instructions.setItemMeta(instructionsMeta);
            }
        }
    }
    
    /**
     * This handler may run off the main thread. Only map and session fields are touched here; all
     * inventory work is passed to the main thread through runTask.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();
        
        // Check if player is in a review session
        ReviewSession session = activeSessions.get(player.getUniqueId());
        // Catches only players whose flag was set by the Write Review click. The message is kept
        // out of public chat, replaces any earlier content instead of appending, and clears the
        // flag so later messages reach chat normally. The menu is then rebuilt and updated on the
        // main thread.
        if (session != null && session.isWritingInChat()) {
            // Cancel the chat event so it doesn't appear in chat
            event.setCancelled(true);
            
            // Save the entire message as the review content
            session.setContent(message);
            
            // Stop writing in chat
            session.setWritingInChat(false);
            
            // Run the following code on the main thread
            Bukkit.getScheduler().runTask(this, () -> {
                // Open the input interface again with the message
                openReviewInputInterface(player);
                
                // Update items to show the review is ready
                updateReviewInputInterface(player, message);
            });
        }
    }
    
    /**
     * Builds a fresh 27-slot (3 rows of 9) input menu each call. Instructions sit at 4, the review
     * book at 11, submit at 15 and cancel at 22. Its title must match the string compared in the
     * click, close and update code.
     */
    private void openReviewInputInterface(Player player) {
        // Create a new inventory for review input
        Inventory gui = Bukkit.createInventory(null, 27, ChatColor.DARK_PURPLE + "Submit Your Review");
        
        // Create an instruction item
        ItemStack instructions = new ItemStack(Material.PAPER);
        ItemMeta instructionsMeta = instructions.getItemMeta();
        instructionsMeta.setDisplayName(ChatColor.YELLOW + "Type your review in chat");
        List<String> instructionsLore = new ArrayList<>();
        instructionsLore.add(ChatColor.GRAY + "Type your review in chat (one line)");
        instructionsLore.add(ChatColor.GRAY + "Then click the Submit button below");
        instructionsMeta.setLore(instructionsLore);
        instructions.setItemMeta(instructionsMeta);
        gui.setItem(4, instructions);
        
        // Create submit button (disabled initially)
        ItemStack submitButton = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta submitMeta = submitButton.getItemMeta();
        submitMeta.setDisplayName(ChatColor.GRAY + "Submit Review");
        List<String> submitLore = new ArrayList<>();
        submitLore.add(ChatColor.GRAY + "Type your review in chat first");
        submitMeta.setLore(submitLore);
        submitButton.setItemMeta(submitMeta);
        gui.setItem(15, submitButton);
        
        // Add cancel button
        ItemStack cancelButton = new ItemStack(Material.REDSTONE_BLOCK);
        ItemMeta cancelMeta = cancelButton.getItemMeta();
        cancelMeta.setDisplayName(ChatColor.RED + "Cancel");
        List<String> cancelLore = new ArrayList<>();
        cancelLore.add(ChatColor.GRAY + "Click to cancel your review");
        cancelMeta.setLore(cancelLore);
        cancelButton.setItemMeta(cancelMeta);
        gui.setItem(22, cancelButton);
        
        // Add review content display
        ItemStack reviewItem = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta reviewMeta = reviewItem.getItemMeta();
        reviewMeta.setDisplayName(ChatColor.GREEN + "Your Review");
        List<String> reviewLore = new ArrayList<>();
        reviewLore.add(ChatColor.GRAY + "Type in chat to add your review");
        reviewMeta.setLore(reviewLore);
        reviewItem.setItemMeta(reviewMeta);
        gui.setItem(11, reviewItem);
        
        // Fill empty slots
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        // The fill runs after all buttons are placed, so only still-empty slots get the
        // blank-named pane.
        for (int i = 0; i < gui.getSize(); i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, filler);
            }
        }
        
        // Open the GUI
        player.openInventory(gui);
        // Sent every time the menu opens, including the reopen that follows a captured chat line.
        player.sendMessage(ChatColor.GREEN + "Please type your review in chat now (one line only).");
    }
    
    /**
     * Builds the first menu with the same slot layout as the input menu. It creates the player's
     * session if none exists, so from the first /review onward a session is present.
     */
    private void openReviewGui(Player player) {
        // Create a new inventory with 27 slots
        Inventory gui = Bukkit.createInventory(null, 27, GUI_TITLE);
        
        // Initialize or get player's session
        ReviewSession session = activeSessions.get(player.getUniqueId());
        // An existing session is reused, which lets the book's lore preview content written
        // earlier.
        if (session == null) {
            session = new ReviewSession();
            activeSessions.put(player.getUniqueId(), session);
        }
        
        // Create "Write Review" item
        ItemStack bookItem = new ItemStack(Material.BOOK);
        ItemMeta bookMeta = bookItem.getItemMeta();
        bookMeta.setDisplayName(ChatColor.GREEN + "Write Review");
        List<String> bookLore = new ArrayList<>();
        bookLore.add(ChatColor.GRAY + "Click to write your review in chat");
        bookLore.add("");
        
        // Show preview of current content if available
        if (!session.getContent().isEmpty()) {
            bookLore.add(ChatColor.YELLOW + "Current review:");
            
            // Split content into lines and show first few
            String[] lines = session.getContent().split("\n");
            for (int i = 0; i < Math.min(3, lines.length); i++) {
                String line = lines[i];
                if (line.length() > 30) {
                    line = line.substring(0, 27) + "...";
                }
                bookLore.add(ChatColor.GRAY + line);
            }
            
            // A trailing "..." marks that more than 3 lines exist.
            if (lines.length > 3) {
                bookLore.add(ChatColor.GRAY + "...");
            }
        } else {
            bookLore.add(ChatColor.YELLOW + "No content yet");
        }
        
        bookMeta.setLore(bookLore);
        bookItem.setItemMeta(bookMeta);
        gui.setItem(11, bookItem);
        
        // Create "Submit Review" item
        ItemStack submitButton = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta submitMeta = submitButton.getItemMeta();
        submitMeta.setDisplayName(ChatColor.GREEN + "Submit Review");
        List<String> submitLore = new ArrayList<>();
        submitLore.add(ChatColor.GRAY + "Click to submit your review");
        submitMeta.setLore(submitLore);
        submitButton.setItemMeta(submitMeta);
        // Unlike the input menu, submit here is an emerald block from the start. An empty review
        // is rejected in the click handler instead.
        gui.setItem(15, submitButton);
        
        // Create "Cancel" button
        ItemStack cancelButton = new ItemStack(Material.REDSTONE_BLOCK);
        ItemMeta cancelMeta = cancelButton.getItemMeta();
        cancelMeta.setDisplayName(ChatColor.RED + "Cancel");
        List<String> cancelLore = new ArrayList<>();
        cancelLore.add(ChatColor.GRAY + "Click to cancel your review");
        cancelMeta.setLore(cancelLore);
        cancelButton.setItemMeta(cancelMeta);
        gui.setItem(22, cancelButton);
        
        // Add instructional item in the center of the top row
        ItemStack infoItem = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoItem.getItemMeta();
        infoMeta.setDisplayName(ChatColor.YELLOW + "How to Submit a Review");
        List<String> infoLore = new ArrayList<>();
        infoLore.add(ChatColor.GRAY + "1. Click on the book to write your review");
        infoLore.add(ChatColor.GRAY + "2. Type your review in chat");
        infoLore.add(ChatColor.GRAY + "3. Type '/submit' when you're finished");
        infoLore.add(ChatColor.GRAY + "4. Or type '/cancel' to cancel");
        infoMeta.setLore(infoLore);
        infoItem.setItemMeta(infoMeta);
        gui.setItem(4, infoItem);
        
        // Fill empty slots with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        // Same fill pass as the input menu: only slots left empty after the buttons get the
        // filler.
        for (int i = 0; i < gui.getSize(); i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, filler);
            }
        }
        
        // Open the GUI for the player
        player.openInventory(gui);
    }
    
    /**
     * Writes a header (player name, UUID, time) and then the session text to
     * "<name>_<yyyy-MM-dd_HH-mm-ss>.txt". Two saves by the same player in the same second produce
     * the same name, FileWriter truncates that file, and the name is added to reviewFiles again.
     * This method sets no cooldown; both click-handler callers do it after it returns.
     */
    private void saveReviewFromSession(Player player, ReviewSession session) {
        try {
            // Create timestamp for filename
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = dateFormat.format(new Date());
            String filename = player.getName() + "_" + timestamp + ".txt";
            
            // Create the file
            File reviewFile = new File(reviewsFolder, filename);
            // FileWriter uses the platform default charset, matching the default-charset read in
            // /readreviews.
            FileWriter writer = new FileWriter(reviewFile);
            
            // Write review information
            writer.write("Player: " + player.getName() + "\n");
            writer.write("UUID: " + player.getUniqueId() + "\n");
            writer.write("Time: " + timestamp + "\n");
            writer.write("Review:\n\n");
            
            // Write the entire content at once
            writer.write(session.getContent());
            
            // Closing flushes the buffered text to disk. Only after that is the file listed as
            // readable.
            writer.close();
            
            // Add file to our list
            reviewFiles.add(filename);
            
            // Log the action
            getLogger().info(player.getName() + " submitted a review.");
            
            // Execute any submission commands
            executeSubmissionCommands(player);
            
            // Notify admins if enabled
            if (getConfig().getBoolean("notify-admins-on-submit")) {
                for (Player admin : Bukkit.getOnlinePlayers()) {
                    if (admin.hasPermission("obtavex.read")) {
                        admin.sendMessage(ChatColor.GREEN + "[ObtaVex] " + ChatColor.YELLOW + player.getName() + 
                                         ChatColor.GREEN + " has submitted a new review! Use /readreviews to read it.");
                    }
                }
            }
            
        } catch (IOException e) {
            // IO failures reach the player and the log. The caller still goes on to clear the
            // session and set the cooldown.
            player.sendMessage(ChatColor.RED + "Error saving your review!");
            e.printStackTrace();
        }
    }
    
    /**
     * Same file format as saveReviewFromSession, but writes every book page followed by a blank
     * line. Unlike the session variant, it sets the cooldown itself.
     */
    private void saveReview(Player player, BookMeta meta) {
        try {
            // Create timestamp for filename
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = dateFormat.format(new Date());
            String filename = player.getName() + "_" + timestamp + ".txt";
            
            // Create the file
            File reviewFile = new File(reviewsFolder, filename);
            FileWriter writer = new FileWriter(reviewFile);
            
            // Write review information
            writer.write("Player: " + player.getName() + "\n");
            writer.write("UUID: " + player.getUniqueId() + "\n");
            writer.write("Time: " + timestamp + "\n");
            writer.write("Review:\n\n");
            
            // Write book pages
            for (String page : meta.getPages()) {
                // Pages are written as stored in the meta, with no trimming.
                writer.write(page + "\n\n");
            }
            
            writer.close();
            
            // Add file to our list
            reviewFiles.add(filename);
            
            // Log the action
            getLogger().info(player.getName() + " submitted a review.");
            
            // Set cooldown
            setCooldown(player);
            
            // Execute any submission commands
            executeSubmissionCommands(player);
            
            // Notify admins if enabled
            if (getConfig().getBoolean("notify-admins-on-submit")) {
                for (Player admin : Bukkit.getOnlinePlayers()) {
                    if (admin.hasPermission("obtavex.read")) {
                        admin.sendMessage(ChatColor.GREEN + "[ObtaVex] " + ChatColor.YELLOW + player.getName() + 
                                         ChatColor.GREEN + " has submitted a new review! Use /readreviews to read it.");
                    }
                }
            }
            
        } catch (IOException e) {
            player.sendMessage(ChatColor.RED + "Error saving your review!");
            e.printStackTrace();
        }
    }
    
    /**
     * Runs each configured command after a save. Placeholders are filled in before the prefix is
     * read, so a prefix can never come from a placeholder value.
     */
    private void executeSubmissionCommands(Player player) {
        // Bukkit returns an empty list for a missing key, so the early return below covers an
        // absent setting.
        List<String> commands = getConfig().getStringList("submission-commands");
        if (commands == null || commands.isEmpty()) {
            return;
        }
        
        for (String command : commands) {
            // Replace placeholders
            String processedCommand = command
                .replace("{player}", player.getName())
                .replace("{uuid}", player.getUniqueId().toString())
                .replace("{world}", player.getWorld().getName());
            
            try {
                // Determine if this is a console or player command
                if (processedCommand.startsWith("console:")) {
                    // "console:" is 8 characters long. "console:say hi {player}" with player Alex
                    // becomes "say hi Alex" run as the console.
                    String consoleCommand = processedCommand.substring(8);
                    // runTask defers the dispatch to the main thread, so an exception from the
                    // command itself happens there, outside this try. The catch only covers
                    // building and scheduling.
                    Bukkit.getScheduler().runTask(this, () -> 
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), consoleCommand));
                } else if (processedCommand.startsWith("player:")) {
                    // "player:" is 7 characters long. The command runs as the submitting player,
                    // with that player's permissions.
                    String playerCommand = processedCommand.substring(7);
                    // If the player has left by the next tick, the command still runs against the
                    // captured Player object.
                    Bukkit.getScheduler().runTask(this, () -> 
                        player.performCommand(playerCommand));
                } else {
                    // Default to console if no prefix is specified
                    Bukkit.getScheduler().runTask(this, () -> 
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand));
                }
            } catch (Exception e) {
                // A failure is logged per command, and the loop continues with the rest.
                getLogger().warning("Failed to execute command: " + processedCommand);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Rebuilds the list from disk, keeping only regular files ending in ".txt". Their order is
     * whatever listFiles returns, which the code does not sort.
     */
    private void loadReviewFiles() {
        reviewFiles.clear();
        
        // listFiles returns null if the folder is missing or unreadable, which the check below
        // turns into an empty list.
        File[] files = reviewsFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".txt")) {
                    reviewFiles.add(file.getName());
                }
            }
        }
    }
    
    // Cooldown related methods
    
    private boolean checkCooldown(Player player) {
        // Check if player has bypass permission
        if (player.hasPermission("obtavex.nocooldown")) {
            // The bypass permission skips all timing. setCooldown also stores nothing for such
            // players.
            return true;
        }
        
        // Get cooldown time from config (in seconds)
        long cooldownTime = getConfig().getLong("cooldown-time") * 1000; // Convert to milliseconds
        // cooldown-time is in seconds. A value of 300 becomes 300000 ms, and 0 or a negative value
        // disables the cooldown.
        if (cooldownTime <= 0) {
            return true; // No cooldown if set to 0
        }
        
        // setCooldown stores a long. getString returns its text form, which is parsed back below.
        String lastUseTimeStr = getConfig().getString("cooldowns." + player.getUniqueId());
        
        if (lastUseTimeStr == null) {
            return true; // No cooldown entry found
        }
        
        try {
            long lastUseTime = Long.parseLong(lastUseTimeStr);
            long currentTime = System.currentTimeMillis();
            
            // With a last use of 1000, now at 250000 and a 300000 ms cooldown, elapsed is 249000,
            // so the check returns false.
            return (currentTime - lastUseTime) >= cooldownTime;
        } catch (NumberFormatException e) {
            // An unparsable stored value counts as no cooldown instead of blocking the player
            // forever.
            return true;
        }
    }
    
    /**
     * Has no bypass or zero-cooldown check of its own. Both callers use it only after
     * checkCooldown returned false.
     */
    private long getCooldownTime(Player player) {
        long cooldownTime = getConfig().getLong("cooldown-time") * 1000; // Convert to milliseconds
        String lastUseTimeStr = getConfig().getString("cooldowns." + player.getUniqueId());
        
        if (lastUseTimeStr == null) {
            return 0; // No cooldown
        }
        
        try {
            long lastUseTime = Long.parseLong(lastUseTimeStr);
            long currentTime = System.currentTimeMillis();
            long timeElapsed = currentTime - lastUseTime;
            
            // Continuing the example above, 300000 - 249000 leaves 51000 ms. The max keeps a clock
            // step back from going below zero.
            return Math.max(0, cooldownTime - timeElapsed);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    /**
     * Stores the current time in milliseconds and rewrites the whole config file on each
     * submission, so cooldowns survive restarts.
     */
    private void setCooldown(Player player) {
        if (getConfig().getLong("cooldown-time") <= 0 || player.hasPermission("obtavex.nocooldown")) {
            return; // No cooldown to set
        }
        
        // Store the current time in the config
        getConfig().set("cooldowns." + player.getUniqueId(), System.currentTimeMillis());
        // saveConfig writes the in-memory config, including any other keys changed at runtime.
        saveConfig();
    }
    
    /**
     * Integer division drops fractions. 125999 ms becomes 125 seconds, that is 2 minutes and 5
     * seconds, so the last partial second is never shown.
     */
    private String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        
        // Under a minute only seconds are shown. 51000 ms gives "51 second(s)".
        if (minutes > 0) {
            return minutes + " minute(s) and " + seconds + " second(s)";
        } else {
            return seconds + " second(s)";
        }
    }
    
    // Class to track a player's review session
    private class ReviewSession {
        /**
         * Both fields are volatile because the async chat handler writes them while the main
         * thread reads them. setContent swaps the builder reference instead of mutating the shared
         * one.
         */
        private volatile StringBuilder content;
        private volatile boolean writingInChat;
        
        /**
         * A new session starts empty and out of chat mode. Only the Write Review click turns chat
         * mode on.
         */
        public ReviewSession() {
            this.content = new StringBuilder();
            this.writingInChat = false;
        }
        
        public void addLine(String line) {
            if (content.length() > 0) {
                content.append("\n");
            }
            content.append(line);
        }
        
        /**
         * Replaces earlier content entirely. A second chat capture overwrites the first.
         */
        public void setContent(String text) {
            content = new StringBuilder(text);
        }
        
        /**
         * Returns a fresh string each call; the empty-content checks in the click handlers rely on
         * it.
         */
        public String getContent() {
            return content.toString();
        }
        
        /**
         * Set by the Write Review click and cleared by the chat handler. onInventoryClose reads it
         * to decide whether to schedule expiry.
         */
        public void setWritingInChat(boolean writing) {
            this.writingInChat = writing;
        }
        
        public boolean isWritingInChat() {
            return writingInChat;
        }
    }
}
