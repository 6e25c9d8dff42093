// Stand-in for Minecraft's server ResourceManager: the data packs' files by id. The only pack here is
// the mods' own: every `data/<namespace>/<path>` on the class path (folders and jars); the client's reads `assets/` the same way.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public final class ResourceManager {
    private final Map<ResourceLocation, List<Resource>> files = new LinkedHashMap<>();
    private String top = "data";

    /** Reads the list of `data/` files of every class path root of [loader]. */
    public static ResourceManager fromClasspath(ClassLoader loader) { return fromClasspath(loader, "data"); }

    /** The same over another top folder: "data" for the server's packs, "assets" for the client's resources. */
    public static ResourceManager fromClasspath(ClassLoader loader, String top) {
        ResourceManager manager = new ResourceManager();
        manager.top = top;
        try {
            Enumeration<URL> roots = loader.getResources(top);
            while (roots.hasMoreElements()) manager.addRoot(roots.nextElement());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return manager;
    }

    private void addRoot(URL root) throws IOException {
        if (root.getProtocol().equals("file")) {
            Path dir;
            try { dir = Path.of(root.toURI()); } catch (URISyntaxException e) { throw new IOException(e); }
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : walk.filter(Files::isRegularFile).toList()) {
                    add(dir.relativize(p).toString().replace('\\', '/'), p.toUri().toURL());
                }
            }
        } else if (root.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith(top + "/")) continue;
                    add(entry.getName().substring(top.length() + 1),
                        new URL("jar:" + connection.getJarFileURL() + "!/" + entry.getName()));
                }
            }
        }
    }

    /** [relative] is `<namespace>/<path>`. */
    private void add(String relative, URL url) {
        int slash = relative.indexOf('/');
        if (slash <= 0) return;
        ResourceLocation id = ResourceLocation.tryParse(relative.substring(0, slash) + ":" + relative.substring(slash + 1));
        if (id != null) files.computeIfAbsent(id, k -> new ArrayList<>()).add(0, new Resource(url));
    }

    /** Files under the folder [path] (at any depth) whose id passes [filter], each with its top pack's copy. */
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Map.Entry<ResourceLocation, List<Resource>> e : files.entrySet()) {
            ResourceLocation id = e.getKey();
            if (id.getPath().startsWith(path + "/") && filter.test(id)) found.put(id, e.getValue().get(e.getValue().size() - 1));
        }
        return found;
    }

    /** The top pack's copy of the file [id], if any pack has it. */
    public java.util.Optional<Resource> getResource(ResourceLocation id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(stack.get(stack.size() - 1));
    }

    /** Every pack's copy of the file [id], bottom pack first and top pack (the class path's first root) last; empty when no pack has it. */
    public List<Resource> getResourceStack(ResourceLocation id) {
        return files.getOrDefault(id, List.of());
    }
}
