/*
 * Part of the stand-in Hytale host (not the real server): what one page or HUD has appended. It
 * loads each appended .ui document from the plug-in's resources (Common/UI/Custom/<path>), learns
 * the #ids it declares, prints every command, and reports an error for a missing document or for a
 * selector that names an id no appended document declares.
 */
package standin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One view accumulates declared ids across renders, so a selector passes once any earlier append
 * declared it; an append's own selector is checked before its document loads.
 */
public final class UiView {
    private static final Pattern ID = Pattern.compile("#([A-Za-z0-9_]+)");

    private final String owner;
    private final String kind;
    private final Set<String> declared = new HashSet<>();

    public UiView(String owner, String kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public synchronized void render(String header, UICommandBuilder commands, UIEventBuilder events) {
        StandInHost.print("[" + owner + "] " + header);
        for (UICommandBuilder.Command command : commands.getCommands()) {
            switch (command.kind()) {
                case APPEND -> {
                    check(command.selector());
                    load((String) command.value());
                    StandInHost.print("[" + owner + "] " + kind + " append "
                            + (command.selector() != null ? command.selector() + " " : "") + command.value());
                }
                case SET -> {
                    check(command.selector());
                    StandInHost.print("[" + owner + "] " + kind + " " + command.selector() + " = " + command.value());
                }
                case CLEAR -> {
                    check(command.selector());
                    StandInHost.print("[" + owner + "] " + kind + " clear " + command.selector());
                }
            }
        }
        for (UIEventBuilder.Binding binding : events.getBindings()) {
            check(binding.selector());
        }
    }

    private void load(String path) {
        String resource = "Common/UI/Custom/" + path;
        try (InputStream in = UiView.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                StandInHost.error(kind + " document not found among the plug-in's resources: " + resource);
                return;
            }
            Matcher matcher = ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                declared.add(matcher.group(1));
            }
        } catch (IOException e) {
            StandInHost.error("cannot read " + resource + ": " + e.getMessage());
        }
    }

    /**
     * A selector may name several ids, such as `#List #Row`; each undeclared one gives its own
     * error.
     */
    private void check(String selector) {
        if (selector == null) {
            return;
        }
        Matcher matcher = ID.matcher(selector);
        while (matcher.find()) {
            if (!declared.contains(matcher.group(1))) {
                StandInHost.error(kind + " selector " + selector + " names #" + matcher.group(1)
                        + ", which no appended document declares");
            }
        }
    }
}
