/*
 * Builds and serves the plugin's chat messages in several languages. On construction it writes ten
 * YAML message files under the data folder's lang directory from hard-coded maps. It then reads
 * back each file whose code appears in the static display-name table into the languages map, and
 * selects the code named by the plugin config's language setting. Lookups try the selected
 * language first, fall back to the English file for missing keys, and translate ampersand colour
 * codes; the overload that takes a map also fills in %name% placeholders. Generation must run
 * before loading, because loading only picks up files that already exist; a reload reads the files
 * again without rewriting them.
 */
package cm.chunkManager.components;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each instance owns its own map of loaded languages and its own current selection, while the
 * display-name table is static and shared by all instances.
 */
public class LanguageManager {
    /**
     * Supplies the data folder that holds the lang directory, the logger used for every warning
     * and info line, and the config read for the language setting.
     */
    private final JavaPlugin plugin;
    /**
     * Maps a language code to its parsed file, holding only codes whose file existed and loaded.
     * Its keys are therefore always a subset of the LANGUAGE_NAMES keys. reloadLanguages empties
     * and refills it.
     */
    private final Map<String, YamlConfiguration> languages;
    /**
     * Points at an entry of languages. It is null only when setLanguage ran while "en" itself was
     * not loaded, and getMessage then returns its "Language not loaded" text.
     */
    private YamlConfiguration currentLanguage;
    /**
     * After the constructor this is always a key of LANGUAGE_NAMES, either the accepted code or
     * "en", so getCurrentLanguageName always finds a display name.
     */
    private String currentLanguageCode;
    /**
     * Fifteen codes mapped to native display names. The table decides which files loadLanguages
     * looks for and what getAvailableLanguages reports.
     */
    private static final Map<String, String> LANGUAGE_NAMES = new HashMap<>();

    static {
        LANGUAGE_NAMES.put("en", "English");
        LANGUAGE_NAMES.put("es", "Español");
        LANGUAGE_NAMES.put("fr", "Français");
        LANGUAGE_NAMES.put("de", "Deutsch");
        LANGUAGE_NAMES.put("pt", "Português");
        LANGUAGE_NAMES.put("it", "Italiano");
        LANGUAGE_NAMES.put("ru", "Русский");
        LANGUAGE_NAMES.put("ja", "日本語");
        LANGUAGE_NAMES.put("ko", "한국어");
        LANGUAGE_NAMES.put("zh", "中文");
        // Ten of these codes have a generator method; "ar", "tr", "pl", "nl" and "sv" get a map
        // entry only if a file with that name is put in the lang directory by other means.
        LANGUAGE_NAMES.put("ar", "العربية");
        LANGUAGE_NAMES.put("tr", "Türkçe");
        LANGUAGE_NAMES.put("pl", "Polski");
        LANGUAGE_NAMES.put("nl", "Nederlands");
        LANGUAGE_NAMES.put("sv", "Svenska");
    }

    /**
     * The two steps below run in a fixed order, and once the constructor returns a current
     * language has been chosen.
     */
    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.languages = new HashMap<>();
        // Must come first, because loadLanguage skips any code whose file is missing. It rewrites
        // all ten generated files every time an instance is built, so hand edits to those files
        // last only until the next construction.
        generateDefaultLanguages();
        // Besides reading the files, this calls setLanguage, so getMessage can be used as soon as
        // the constructor returns.
        loadLanguages();
    }

    // Generate default language files programmatically
    private void generateDefaultLanguages() {
        // English (Default)
        generateEnglish();
        // Spanish
        generateSpanish();
        // French
        generateFrench();
        // German
        generateGerman();
        // Portuguese
        generatePortuguese();
        // Italian
        generateItalian();
        // Russian
        generateRussian();
        // Japanese
        generateJapanese();
        // Korean
        generateKorean();
        // Chinese
        generateChinese();
    }

    // Utility method to save language file
    private void saveLanguageFile(String langCode, Map<String, String> translations) {
        // Builds dataFolder/lang/<code>.yml, the same path that loadLanguage reads, so the two
        // path expressions must stay in step.
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        // Creates the lang directory (and the data folder) on first run. The boolean result is
        // ignored, and an existing directory is not an error.
        langFile.getParentFile().mkdirs();

        // Starts from an empty configuration, so the written file holds exactly the keys of the
        // given map and nothing from a file already on disk survives.
        YamlConfiguration config = new YamlConfiguration();
        // Each entry becomes a path in the configuration. YamlConfiguration treats a dot as its
        // path separator, so a key containing a dot would be written as a nested section; the
        // current keys use hyphens and stay top-level. Because the source is a HashMap, the order
        // of keys in the written file is unspecified.
        translations.forEach(config::set);

        try {
            // Replaces the whole file with the freshly built content.
            config.save(langFile);
        } catch (IOException e) {
            // A failed write is only logged and construction carries on. loadLanguage then finds
            // either the file left from an earlier run or no file, in which case that code gets no
            // map entry.
            plugin.getLogger().warning("Failed to save language file: " + langCode);
        }
    }

    // English Language Generation (Default)
    private void generateEnglish() {
        // English is the reference set with 43 keys, and getMessage reads it for any key absent
        // from the current language. A new message key must at least be added here, or readers of
        // other languages see the "Missing" text.
        Map<String, String> en = new HashMap<>();
        // Values carry ampersand colour codes that getMessage converts, and %name% tokens that the
        // placeholder overload fills in; the token names must match the map keys callers pass.
        en.put("no-permission", "&cYou don't have permission to use this command!");
        en.put("config-reloaded", "&aConfiguration reloaded successfully!");
        // %size% is filled from an entry keyed "size". For example, a map holding size=12 turns
        // this line into the aqua label followed by a white 12.
        en.put("chunks-in-queue", "&bChunks in queue: &f%size%");
        en.put("chunks-kept-loaded", "&bChunks kept loaded: &f%size%");
        en.put("online-players", "&bOnline players: &f%count%");
        en.put("total-loaded-chunks", "&bTotal loaded chunks: &f%count%");
        en.put("average-tick-time", "&bAverage tick time: &f%time%ms");
        en.put("heap-memory-usage", "&bHeap memory usage: &f%usage% MB");
        en.put("non-heap-memory-usage", "&bNon-heap memory usage: &f%usage% MB");
        en.put("dynamic-radius", "&bDynamic radius: &f%radius%");
        en.put("maintenance-mode-enabled", "&eMaintenance mode enabled! Radius reduced to %radius%");
        en.put("maintenance-mode-disabled", "&aMaintenance mode disabled! Radius restored to %radius%");
        en.put("maintenance-mode-status", "&eStatus: &f%status% &7| &eRadius: &f%radius%");
        en.put("auto-maintenance-status", "&eAuto-maintenance: &f%auto%");
        en.put("auto-maintenance-toggle", "&eAuto-maintenance %state%");
        // Some tokens use underscores, such as %unloaded_chunks%, and the caller's map key must
        // then be exactly unloaded_chunks.
        en.put("chunk-optimization-complete", "&aChunk optimization complete. Unloaded %unloaded_chunks% chunks.");
        en.put("chunk-load-failed", "&cFailed to load chunk: %chunk%");
        en.put("chunk-unload-failed", "&cFailed to unload chunk: %chunk%");
        en.put("garbage-collection-complete", "&aGarbage collection complete. Freed %freed_memory% MB.");
        en.put("chunk-summary-generated", "&aChunk summary generated.");
        en.put("radius-reduced", "&ePerformance alert: Radius reduced to %radius%");
        en.put("radius-increased", "&aPerformance improved: Radius increased to %radius%");
        en.put("unloaded-chunks", "&bUnloaded chunks: &f%unloaded_chunks%");
        en.put("current-memory-usage", "&bCurrent memory usage: &f%memory_usage% MB");
        en.put("current-average-tick-time", "&bCurrent average tick time: &f%average_tick_time%ms");
        en.put("memory-before-gc", "&bMemory before GC: &f%before_gc% MB");
        en.put("memory-after-gc", "&bMemory after GC: &f%after_gc% MB");
        en.put("freed-memory", "&bFreed memory: &a%freed_memory% MB");
        en.put("world-name", "&bWorld: &f%world%");
        en.put("loaded-chunks", "&bLoaded chunks: &f%count%");
        en.put("active-chunks", "&bActive chunks: &f%active_chunks%");
        en.put("total-entities", "&bTotal entities: &f%total_entities%");
        en.put("total-tile-entities", "&bTotal tile entities: &f%total_tile_entities%");
        en.put("total-players", "&bTotal players: &f%total_players%");
        en.put("total-loaded-entities", "&bTotal loaded entities: &f%total_loaded_entities%");
        en.put("total-tile-entities-world", "&bTotal tile entities in world: &f%total_tile_entities_world%");
        en.put("teleport-safety-enabled", "&aTeleportation safety enabled");
        en.put("teleport-preloading", "&ePreloading chunks for safe teleportation...");
        en.put("teleport-success", "&aSuccessfully teleported to safe location");
        en.put("teleport-failed", "&cTeleportation failed - destination unsafe");
        en.put("gui-opened", "&aOpened ChunkManager GUI");
        en.put("heat-map-updated", "&aChunk heat map updated");
        en.put("smart-unload-complete", "&aSmart unloading complete. Unloaded %count% cold chunks");

        // Saved as en.yml, the code that setLanguage falls back to and that getMessage reads
        // missing keys from.
        saveLanguageFile("en", en);
    }

    // Spanish Language Generation
    private void generateSpanish() {
        // Spanish has the same 43 keys as English, so no Spanish lookup reaches the English
        // fallback.
        Map<String, String> es = new HashMap<>();
        es.put("no-permission", "&c¡No tienes permiso para usar este comando!");
        es.put("config-reloaded", "&a¡Configuración recargada exitosamente!");
        es.put("chunks-in-queue", "&bChunks en cola: &f%size%");
        es.put("chunks-kept-loaded", "&bChunks mantenidos cargados: &f%size%");
        es.put("online-players", "&bJugadores en línea: &f%count%");
        es.put("total-loaded-chunks", "&bTotal de chunks cargados: &f%count%");
        es.put("average-tick-time", "&bTiempo promedio de tick: &f%time%ms");
        es.put("heap-memory-usage", "&bUso de memoria heap: &f%usage% MB");
        es.put("non-heap-memory-usage", "&bUso de memoria no heap: &f%usage% MB");
        es.put("dynamic-radius", "&bRadio dinámico: &f%radius%");
        es.put("maintenance-mode-enabled", "&e¡Modo de mantenimiento activado! Radio reducido a %radius%");
        es.put("maintenance-mode-disabled", "&a¡Modo de mantenimiento desactivado! Radio restaurado a %radius%");
        es.put("maintenance-mode-status", "&eEstado: &f%status% &7| &eRadio: &f%radius%");
        es.put("auto-maintenance-status", "&eMantenimiento automático: &f%auto%");
        es.put("auto-maintenance-toggle", "&eMantenimiento automático %state%");
        es.put("chunk-optimization-complete", "&aOptimización completa. %unloaded_chunks% chunks descargados.");
        es.put("chunk-load-failed", "&cFallo al cargar chunk: %chunk%");
        es.put("chunk-unload-failed", "&cFallo al descargar chunk: %chunk%");
        es.put("garbage-collection-complete", "&aRecolección de basura completa. %freed_memory% MB liberados.");
        es.put("chunk-summary-generated", "&aResumen de chunks generado.");
        es.put("radius-reduced", "&eAlerta de rendimiento: Radio reducido a %radius%");
        es.put("radius-increased", "&aRendimiento mejorado: Radio aumentado a %radius%");
        es.put("unloaded-chunks", "&bChunks descargados: &f%unloaded_chunks%");
        es.put("current-memory-usage", "&bUso actual de memoria: &f%memory_usage% MB");
        es.put("current-average-tick-time", "&bTiempo promedio actual de tick: &f%average_tick_time%ms");
        es.put("memory-before-gc", "&bMemoria antes de GC: &f%before_gc% MB");
        es.put("memory-after-gc", "&bMemoria después de GC: &f%after_gc% MB");
        es.put("freed-memory", "&bMemoria liberada: &a%freed_memory% MB");
        es.put("world-name", "&bMundo: &f%world%");
        es.put("loaded-chunks", "&bChunks cargados: &f%count%");
        es.put("active-chunks", "&bChunks activos: &f%active_chunks%");
        es.put("total-entities", "&bTotal de entidades: &f%total_entities%");
        es.put("total-tile-entities", "&bTotal de entidades de bloque: &f%total_tile_entities%");
        es.put("total-players", "&bTotal de jugadores: &f%total_players%");
        es.put("total-loaded-entities", "&bTotal de entidades cargadas: &f%total_loaded_entities%");
        es.put("total-tile-entities-world", "&bTotal de entidades de bloque en el mundo: &f%total_tile_entities_world%");
        es.put("teleport-safety-enabled", "&aSeguridad de teletransporte activada");
        es.put("teleport-preloading", "&ePrecargando chunks para teletransporte seguro...");
        es.put("teleport-success", "&aTeletransportado exitosamente a ubicación segura");
        es.put("teleport-failed", "&cFallo en teletransporte - destino inseguro");
        es.put("gui-opened", "&aGUI de ChunkManager abierta");
        es.put("heat-map-updated", "&aMapa de calor de chunks actualizado");
        es.put("smart-unload-complete", "&aDescarga inteligente completa. %count% chunks fríos descargados");

        saveLanguageFile("es", es);
    }

    // French Language Generation
    private void generateFrench() {
        // French, like the German, Portuguese, Italian, Russian, Japanese, Korean and Chinese maps
        // below, has only 28 keys. The 15 keys from non-heap-memory-usage and unloaded-chunks
        // through the world and entity totals resolve through the English fallback, so with "fr"
        // selected, getMessage("world-name") returns the English world line.
        Map<String, String> fr = new HashMap<>();
        fr.put("no-permission", "&cVous n'avez pas la permission d'utiliser cette commande!");
        fr.put("config-reloaded", "&aConfiguration rechargée avec succès!");
        fr.put("chunks-in-queue", "&bChunks en file d'attente: &f%size%");
        fr.put("chunks-kept-loaded", "&bChunks maintenus chargés: &f%size%");
        fr.put("online-players", "&bJoueurs en ligne: &f%count%");
        fr.put("total-loaded-chunks", "&bTotal des chunks chargés: &f%count%");
        fr.put("average-tick-time", "&bTemps de tick moyen: &f%time%ms");
        fr.put("heap-memory-usage", "&bUtilisation mémoire heap: &f%usage% MB");
        fr.put("dynamic-radius", "&bRayon dynamique: &f%radius%");
        fr.put("maintenance-mode-enabled", "&eMode maintenance activé! Rayon réduit à %radius%");
        fr.put("maintenance-mode-disabled", "&aMode maintenance désactivé! Rayon restauré à %radius%");
        fr.put("maintenance-mode-status", "&eStatut: &f%status% &7| &eRayon: &f%radius%");
        fr.put("auto-maintenance-status", "&eMaintenance automatique: &f%auto%");
        fr.put("auto-maintenance-toggle", "&eMaintenance automatique %state%");
        fr.put("chunk-optimization-complete", "&aOptimisation terminée. %unloaded_chunks% chunks déchargés.");
        fr.put("chunk-load-failed", "&cÉchec du chargement du chunk: %chunk%");
        fr.put("chunk-unload-failed", "&cÉchec du déchargement du chunk: %chunk%");
        fr.put("garbage-collection-complete", "&aCollecte des déchets terminée. %freed_memory% MB libérés.");
        fr.put("chunk-summary-generated", "&aRésumé des chunks généré.");
        fr.put("radius-reduced", "&eAlerte performance: Rayon réduit à %radius%");
        fr.put("radius-increased", "&aPerformance améliorée: Rayon augmenté à %radius%");
        fr.put("teleport-safety-enabled", "&aSécurité de téléportation activée");
        fr.put("teleport-preloading", "&ePréchargement des chunks pour téléportation sécurisée...");
        fr.put("teleport-success", "&aTéléporté avec succès vers un endroit sûr");
        fr.put("teleport-failed", "&cÉchec de téléportation - destination dangereuse");
        fr.put("gui-opened", "&aGUI ChunkManager ouverte");
        fr.put("heat-map-updated", "&aCarte thermique des chunks mise à jour");
        fr.put("smart-unload-complete", "&aDéchargement intelligent terminé. %count% chunks froids déchargés");

        // Written even though French is incomplete; the missing keys are served from en.yml at
        // lookup time, not copied into this file.
        saveLanguageFile("fr", fr);
    }

    // German Language Generation
    private void generateGerman() {
        // Same 28 keys as French, so the same 15 keys show English text when German is selected.
        Map<String, String> de = new HashMap<>();
        de.put("no-permission", "&cDu hast keine Berechtigung diesen Befehl zu benutzen!");
        de.put("config-reloaded", "&aKonfiguration erfolgreich neu geladen!");
        de.put("chunks-in-queue", "&bChunks in Warteschlange: &f%size%");
        de.put("chunks-kept-loaded", "&bGeladene Chunks: &f%size%");
        de.put("online-players", "&bSpieler online: &f%count%");
        de.put("total-loaded-chunks", "&bGesamte geladene Chunks: &f%count%");
        de.put("average-tick-time", "&bDurchschnittliche Tick-Zeit: &f%time%ms");
        de.put("heap-memory-usage", "&bHeap-Speichernutzung: &f%usage% MB");
        de.put("dynamic-radius", "&bDynamischer Radius: &f%radius%");
        de.put("maintenance-mode-enabled", "&eWartungsmodus aktiviert! Radius reduziert auf %radius%");
        de.put("maintenance-mode-disabled", "&aWartungsmodus deaktiviert! Radius wiederhergestellt auf %radius%");
        de.put("maintenance-mode-status", "&eStatus: &f%status% &7| &eRadius: &f%radius%");
        de.put("auto-maintenance-status", "&eAutomatische Wartung: &f%auto%");
        de.put("auto-maintenance-toggle", "&eAutomatische Wartung %state%");
        de.put("chunk-optimization-complete", "&aOptimierung abgeschlossen. %unloaded_chunks% Chunks entladen.");
        de.put("chunk-load-failed", "&cFehler beim Laden des Chunks: %chunk%");
        de.put("chunk-unload-failed", "&cFehler beim Entladen des Chunks: %chunk%");
        de.put("garbage-collection-complete", "&aSpeicherbereinigung abgeschlossen. %freed_memory% MB freigegeben.");
        de.put("chunk-summary-generated", "&aChunk-Zusammenfassung generiert.");
        de.put("radius-reduced", "&eLeistungswarnung: Radius reduziert auf %radius%");
        de.put("radius-increased", "&aLeistung verbessert: Radius erhöht auf %radius%");
        de.put("teleport-safety-enabled", "&aTeleportationssicherheit aktiviert");
        de.put("teleport-preloading", "&eLade Chunks für sichere Teleportation...");
        de.put("teleport-success", "&aErfolgreich zu sicherem Ort teleportiert");
        de.put("teleport-failed", "&cTeleportation fehlgeschlagen - Ziel unsicher");
        de.put("gui-opened", "&aChunkManager GUI geöffnet");
        de.put("heat-map-updated", "&aChunk-Heatmap aktualisiert");
        de.put("smart-unload-complete", "&aIntelligentes Entladen abgeschlossen. %count% kalte Chunks entladen");

        // Saved as de.yml, which loadLanguage reads back under the code "de".
        saveLanguageFile("de", de);
    }

    // Portuguese Language Generation
    private void generatePortuguese() {
        // Portuguese map, again 28 keys, with the remaining messages served from English.
        Map<String, String> pt = new HashMap<>();
        pt.put("no-permission", "&cVocê não tem permissão para usar este comando!");
        pt.put("config-reloaded", "&aConfiguração recarregada com sucesso!");
        pt.put("chunks-in-queue", "&bChunks na fila: &f%size%");
        pt.put("chunks-kept-loaded", "&bChunks mantidos carregados: &f%size%");
        pt.put("online-players", "&bJogadores online: &f%count%");
        pt.put("total-loaded-chunks", "&bTotal de chunks carregados: &f%count%");
        pt.put("average-tick-time", "&bTempo médio de tick: &f%time%ms");
        pt.put("heap-memory-usage", "&bUso de memória heap: &f%usage% MB");
        pt.put("dynamic-radius", "&bRaio dinâmico: &f%radius%");
        pt.put("maintenance-mode-enabled", "&eModo manutenção ativado! Raio reduzido para %radius%");
        pt.put("maintenance-mode-disabled", "&aModo manutenção desativado! Raio restaurado para %radius%");
        pt.put("maintenance-mode-status", "&eStatus: &f%status% &7| &eRaio: &f%radius%");
        pt.put("auto-maintenance-status", "&eManutenção automática: &f%auto%");
        pt.put("auto-maintenance-toggle", "&eManutenção automática %state%");
        pt.put("chunk-optimization-complete", "&aOtimização completa. %unloaded_chunks% chunks descarregados.");
        pt.put("chunk-load-failed", "&cFalha ao carregar chunk: %chunk%");
        pt.put("chunk-unload-failed", "&cFalha ao descarregar chunk: %chunk%");
        pt.put("garbage-collection-complete", "&aColeta de lixo completa. %freed_memory% MB liberados.");
        pt.put("chunk-summary-generated", "&aResumo de chunks gerado.");
        pt.put("radius-reduced", "&eAlerta de desempenho: Raio reduzido para %radius%");
        pt.put("radius-increased", "&aDesempenho melhorado: Raio aumentado para %radius%");
        pt.put("teleport-safety-enabled", "&aSegurança de teletransporte ativada");
        pt.put("teleport-preloading", "&ePré-carregando chunks para teletransporte seguro...");
        pt.put("teleport-success", "&aTeletransportado com sucesso para local seguro");
        pt.put("teleport-failed", "&cFalha no teletransporte - destino inseguro");
        pt.put("gui-opened", "&aGUI do ChunkManager aberta");
        pt.put("heat-map-updated", "&aMapa de calor dos chunks atualizado");
        pt.put("smart-unload-complete", "&aDescarregamento inteligente completo. %count% chunks frios descarregados");

        // Saved as pt.yml, which loadLanguage reads back under the code "pt".
        saveLanguageFile("pt", pt);
    }

    // Italian Language Generation
    private void generateItalian() {
        // Italian map with the same 28 keys as the other partial languages.
        Map<String, String> it = new HashMap<>();
        it.put("no-permission", "&cNon hai il permesso di usare questo comando!");
        it.put("config-reloaded", "&aConfigurazione ricaricata con successo!");
        it.put("chunks-in-queue", "&bChunk in coda: &f%size%");
        it.put("chunks-kept-loaded", "&bChunk mantenuti caricati: &f%size%");
        it.put("online-players", "&bGiocatori online: &f%count%");
        it.put("total-loaded-chunks", "&bTotale chunk caricati: &f%count%");
        it.put("average-tick-time", "&bTempo medio tick: &f%time%ms");
        it.put("heap-memory-usage", "&bUtilizzo memoria heap: &f%usage% MB");
        it.put("dynamic-radius", "&bRaggio dinamico: &f%radius%");
        it.put("maintenance-mode-enabled", "&eModalità manutenzione attivata! Raggio ridotto a %radius%");
        it.put("maintenance-mode-disabled", "&aModalità manutenzione disattivata! Raggio ripristinato a %radius%");
        it.put("maintenance-mode-status", "&eStato: &f%status% &7| &eRaggio: &f%radius%");
        it.put("auto-maintenance-status", "&eManutenzione automatica: &f%auto%");
        it.put("auto-maintenance-toggle", "&eManutenzione automatica %state%");
        it.put("chunk-optimization-complete", "&aOttimizzazione completata. %unloaded_chunks% chunk scaricati.");
        it.put("chunk-load-failed", "&cErrore nel caricamento del chunk: %chunk%");
        it.put("chunk-unload-failed", "&cErrore nello scaricamento del chunk: %chunk%");
        it.put("garbage-collection-complete", "&aRaccolta memoria completata. %freed_memory% MB liberati.");
        it.put("chunk-summary-generated", "&aRiepilogo chunk generato.");
        it.put("radius-reduced", "&eAvviso prestazioni: Raggio ridotto a %radius%");
        it.put("radius-increased", "&aPrestazioni migliorate: Raggio aumentato a %radius%");
        it.put("teleport-safety-enabled", "&aSicurezza teletrasporto attivata");
        it.put("teleport-preloading", "&eCaricamento chunk per teletrasporto sicuro...");
        it.put("teleport-success", "&aTeletrasportato con successo in luogo sicuro");
        it.put("teleport-failed", "&cTeletrasporto fallito - destinazione non sicura");
        it.put("gui-opened", "&aGUI ChunkManager aperta");
        it.put("heat-map-updated", "&aMappa termica chunk aggiornata");
        it.put("smart-unload-complete", "&aScaricamento intelligente completato. %count% chunk freddi scaricati");

        // Saved as it.yml, which loadLanguage reads back under the code "it".
        saveLanguageFile("it", it);
    }

    // Russian Language Generation
    private void generateRussian() {
        // Russian map with 28 keys; units such as milliseconds are written inside the text, so the
        // %time% value must be a bare number.
        Map<String, String> ru = new HashMap<>();
        ru.put("no-permission", "&cУ вас нет прав для использования этой команды!");
        ru.put("config-reloaded", "&aКонфигурация успешно перезагружена!");
        ru.put("chunks-in-queue", "&bЧанков в очереди: &f%size%");
        ru.put("chunks-kept-loaded", "&bЧанков загружено: &f%size%");
        ru.put("online-players", "&bИгроков онлайн: &f%count%");
        ru.put("total-loaded-chunks", "&bВсего загружено чанков: &f%count%");
        ru.put("average-tick-time", "&bСреднее время тика: &f%time%мс");
        ru.put("heap-memory-usage", "&bИспользование heap памяти: &f%usage% МБ");
        ru.put("dynamic-radius", "&bДинамический радиус: &f%radius%");
        ru.put("maintenance-mode-enabled", "&eРежим обслуживания включен! Радиус уменьшен до %radius%");
        ru.put("maintenance-mode-disabled", "&aРежим обслуживания выключен! Радиус восстановлен до %radius%");
        ru.put("maintenance-mode-status", "&eСтатус: &f%status% &7| &eРадиус: &f%radius%");
        ru.put("auto-maintenance-status", "&eАвто-обслуживание: &f%auto%");
        ru.put("auto-maintenance-toggle", "&eАвто-обслуживание %state%");
        ru.put("chunk-optimization-complete", "&aОптимизация завершена. Выгружено %unloaded_chunks% чанков.");
        ru.put("chunk-load-failed", "&cОшибка загрузки чанка: %chunk%");
        ru.put("chunk-unload-failed", "&cОшибка выгрузки чанка: %chunk%");
        ru.put("garbage-collection-complete", "&aСборка мусора завершена. Освобождено %freed_memory% МБ.");
        ru.put("chunk-summary-generated", "&aСводка по чанкам создана.");
        ru.put("radius-reduced", "&eПредупреждение производительности: Радиус уменьшен до %radius%");
        ru.put("radius-increased", "&aПроизводительность улучшена: Радиус увеличен до %radius%");
        ru.put("teleport-safety-enabled", "&aБезопасность телепортации включена");
        ru.put("teleport-preloading", "&eПредзагрузка чанков для безопасной телепортации...");
        ru.put("teleport-success", "&aУспешно телепортирован в безопасное место");
        ru.put("teleport-failed", "&cТелепортация не удалась - небезопасное место назначения");
        ru.put("gui-opened", "&aGUI ChunkManager открыт");
        ru.put("heat-map-updated", "&aТепловая карта чанков обновлена");
        ru.put("smart-unload-complete", "&aУмная выгрузка завершена. Выгружено %count% холодных чанков");

        // Saved as ru.yml, which loadLanguage reads back under the code "ru".
        saveLanguageFile("ru", ru);
    }

    // Japanese Language Generation
    private void generateJapanese() {
        Map<String, String> ja = new HashMap<>();
        ja.put("no-permission", "&cこのコマンドを使用する権限がありません！");
        ja.put("config-reloaded", "&a設定が正常に再読み込みされました！");
        ja.put("chunks-in-queue", "&bキュー内のチャンク: &f%size%");
        ja.put("chunks-kept-loaded", "&b読み込み維持チャンク: &f%size%");
        ja.put("online-players", "&bオンラインプレイヤー: &f%count%");
        ja.put("total-loaded-chunks", "&b総読み込みチャンク: &f%count%");
        ja.put("average-tick-time", "&b平均ティック時間: &f%time%ms");
        ja.put("heap-memory-usage", "&bヒープメモリ使用量: &f%usage% MB");
        ja.put("dynamic-radius", "&b動的半径: &f%radius%");
        ja.put("maintenance-mode-enabled", "&eメンテナンスモード有効！半径を%radius%に縮小");
        ja.put("maintenance-mode-disabled", "&aメンテナンスモード無効！半径を%radius%に復元");
        ja.put("maintenance-mode-status", "&eステータス: &f%status% &7| &e半径: &f%radius%");
        ja.put("auto-maintenance-status", "&e自動メンテナンス: &f%auto%");
        ja.put("auto-maintenance-toggle", "&e自動メンテナンス %state%");
        ja.put("chunk-optimization-complete", "&a最適化完了。%unloaded_chunks%個のチャンクをアンロード。");
        ja.put("chunk-load-failed", "&cチャンクの読み込みに失敗: %chunk%");
        ja.put("chunk-unload-failed", "&cチャンクのアンロードに失敗: %chunk%");
        ja.put("garbage-collection-complete", "&aガベージコレクション完了。%freed_memory% MB解放。");
        ja.put("chunk-summary-generated", "&aチャンクサマリーを生成しました。");
        ja.put("radius-reduced", "&eパフォーマンス警告：半径を%radius%に縮小");
        ja.put("radius-increased", "&aパフォーマンス改善：半径を%radius%に拡大");
        ja.put("teleport-safety-enabled", "&aテレポート安全機能有効");
        ja.put("teleport-preloading", "&e安全なテレポートのためチャンクを事前読み込み中...");
        ja.put("teleport-success", "&a安全な場所へのテレポートに成功");
        ja.put("teleport-failed", "&cテレポート失敗 - 目的地が安全でない");
        ja.put("gui-opened", "&aChunkManager GUIを開きました");
        ja.put("heat-map-updated", "&aチャンクヒートマップを更新しました");
        ja.put("smart-unload-complete", "&aスマートアンロード完了。%count%個のコールドチャンクをアンロード");

        // Saved as ja.yml, which loadLanguage reads back under the code "ja".
        saveLanguageFile("ja", ja);
    }

    // Korean Language Generation
    private void generateKorean() {
        // Korean map with 28 keys, following the same token names as English.
        Map<String, String> ko = new HashMap<>();
        ko.put("no-permission", "&c이 명령어를 사용할 권한이 없습니다!");
        ko.put("config-reloaded", "&a설정이 성공적으로 다시 로드되었습니다!");
        ko.put("chunks-in-queue", "&b대기열의 청크: &f%size%");
        ko.put("chunks-kept-loaded", "&b로드 유지 청크: &f%size%");
        ko.put("online-players", "&b온라인 플레이어: &f%count%");
        ko.put("total-loaded-chunks", "&b총 로드된 청크: &f%count%");
        ko.put("average-tick-time", "&b평균 틱 시간: &f%time%ms");
        ko.put("heap-memory-usage", "&b힙 메모리 사용량: &f%usage% MB");
        ko.put("dynamic-radius", "&b동적 반경: &f%radius%");
        ko.put("maintenance-mode-enabled", "&e유지보수 모드 활성화! 반경이 %radius%로 감소");
        ko.put("maintenance-mode-disabled", "&a유지보수 모드 비활성화! 반경이 %radius%로 복원");
        ko.put("maintenance-mode-status", "&e상태: &f%status% &7| &e반경: &f%radius%");
        ko.put("auto-maintenance-status", "&e자동 유지보수: &f%auto%");
        ko.put("auto-maintenance-toggle", "&e자동 유지보수 %state%");
        ko.put("chunk-optimization-complete", "&a최적화 완료. %unloaded_chunks%개 청크 언로드.");
        ko.put("chunk-load-failed", "&c청크 로드 실패: %chunk%");
        ko.put("chunk-unload-failed", "&c청크 언로드 실패: %chunk%");
        ko.put("garbage-collection-complete", "&a가비지 컬렉션 완료. %freed_memory% MB 해제.");
        ko.put("chunk-summary-generated", "&a청크 요약 생성됨.");
        ko.put("radius-reduced", "&e성능 경고: 반경이 %radius%로 감소");
        ko.put("radius-increased", "&a성능 개선: 반경이 %radius%로 증가");
        ko.put("teleport-safety-enabled", "&a텔레포트 안전 기능 활성화");
        ko.put("teleport-preloading", "&e안전한 텔레포트를 위해 청크 사전 로드 중...");
        ko.put("teleport-success", "&a안전한 위치로 성공적으로 텔레포트됨");
        ko.put("teleport-failed", "&c텔레포트 실패 - 목적지가 안전하지 않음");
        ko.put("gui-opened", "&aChunkManager GUI 열림");
        ko.put("heat-map-updated", "&a청크 히트맵 업데이트됨");
        ko.put("smart-unload-complete", "&a스마트 언로드 완료. %count%개의 콜드 청크 언로드됨");

        // Saved as ko.yml, which loadLanguage reads back under the code "ko".
        saveLanguageFile("ko", ko);
    }

    // Chinese Language Generation
    private void generateChinese() {
        // Chinese map with 28 keys. As in Russian, the tick-time unit is part of the text, so
        // %time% must be a bare number.
        Map<String, String> zh = new HashMap<>();
        zh.put("no-permission", "&c您没有权限使用此命令！");
        zh.put("config-reloaded", "&a配置重新加载成功！");
        zh.put("chunks-in-queue", "&b队列中的区块: &f%size%");
        zh.put("chunks-kept-loaded", "&b保持加载的区块: &f%size%");
        zh.put("online-players", "&b在线玩家: &f%count%");
        zh.put("total-loaded-chunks", "&b总加载区块: &f%count%");
        zh.put("average-tick-time", "&b平均刻时间: &f%time%毫秒");
        zh.put("heap-memory-usage", "&b堆内存使用: &f%usage% MB");
        zh.put("dynamic-radius", "&b动态半径: &f%radius%");
        zh.put("maintenance-mode-enabled", "&e维护模式已启用！半径减少到%radius%");
        zh.put("maintenance-mode-disabled", "&a维护模式已禁用！半径恢复到%radius%");
        zh.put("maintenance-mode-status", "&e状态: &f%status% &7| &e半径: &f%radius%");
        zh.put("auto-maintenance-status", "&e自动维护: &f%auto%");
        zh.put("auto-maintenance-toggle", "&e自动维护 %state%");
        zh.put("chunk-optimization-complete", "&a优化完成。卸载了%unloaded_chunks%个区块。");
        zh.put("chunk-load-failed", "&c加载区块失败: %chunk%");
        zh.put("chunk-unload-failed", "&c卸载区块失败: %chunk%");
        zh.put("garbage-collection-complete", "&a垃圾回收完成。释放了%freed_memory% MB。");
        zh.put("chunk-summary-generated", "&a区块摘要已生成。");
        zh.put("radius-reduced", "&e性能警告：半径减少到%radius%");
        zh.put("radius-increased", "&a性能改善：半径增加到%radius%");
        zh.put("teleport-safety-enabled", "&a传送安全功能已启用");
        zh.put("teleport-preloading", "&e正在预加载区块以进行安全传送...");
        zh.put("teleport-success", "&a成功传送到安全位置");
        zh.put("teleport-failed", "&c传送失败 - 目的地不安全");
        zh.put("gui-opened", "&aChunkManager GUI已打开");
        zh.put("heat-map-updated", "&a区块热力图已更新");
        zh.put("smart-unload-complete", "&a智能卸载完成。卸载了%count%个冷区块");

        // Saved as zh.yml, the last file written before loadLanguages runs.
        saveLanguageFile("zh", zh);
    }

    /**
     * Fills languages from disk and then picks the active language. It is used by both the
     * constructor and reloadLanguages.
     */
    private void loadLanguages() {
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            // Normally the directory already exists after generation; this covers a reload after
            // it was deleted, or a run where every save failed before creating it.
            langFolder.mkdirs();
        }

        // Load all language files
        for (String langCode : LANGUAGE_NAMES.keySet()) {
            loadLanguage(langCode);
        }

        // Set default language
        String configLang = plugin.getConfig().getString("language", "en");
        // Unknown codes are not rejected here; setLanguage replaces them with "en" and logs a
        // warning.
        setLanguage(configLang);
    }

    /**
     * Loads one code's file into languages if the file is present, leaving the map untouched
     * otherwise.
     */
    private void loadLanguage(String langCode) {
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");

        // With no file the method returns without adding an entry, so setLanguage later treats the
        // code as unavailable. This is what happens to the five codes that have no generator.
        if (!langFile.exists()) {
            // Languages without a generated file are skipped
            plugin.getLogger().info("Generating language file: " + langCode);
            return;
        }

        try {
            // A successful parse is stored under the code, replacing any entry already held for
            // it.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(langFile);
            languages.put(langCode, config);
        } catch (Exception e) {
            // On an exception the code stays out of the map, with the same effect as a missing
            // file.
            plugin.getLogger().warning("Failed to load language file: " + langCode);
        }
    }

    /**
     * Can be called at any time to switch language; only codes present in languages are accepted.
     */
    public void setLanguage(String langCode) {
        // For example, "ar" without a file, or a made-up "xx", fails this check and the active
        // language becomes English.
        if (!languages.containsKey(langCode)) {
            plugin.getLogger().warning("Language '" + langCode + "' not found. Using English.");
            // The fallback does not check that "en" itself was loaded.
            langCode = "en";
        }

        this.currentLanguageCode = langCode;
        // If "en" was also absent from the map, this stores null and getMessage returns its
        // "Language not loaded" text for every key.
        this.currentLanguage = languages.get(langCode);
        // The code here is always a table key, so the log shows a display name, for example
        // "Deutsch" for "de".
        plugin.getLogger().info("Language set to: " + LANGUAGE_NAMES.get(langCode));
    }

    /**
     * Resolves a key to display text. The order is the current language, then English, then a
     * "Missing" marker, with colour codes converted at the end.
     */
    public String getMessage(String key) {
        if (currentLanguage == null) {
            // This text is returned without colour conversion.
            return "Language not loaded: " + key;
        }

        // getString yields null when the key is absent from the selected file, which routes the
        // lookup to English.
        String message = currentLanguage.getString(key);
        if (message == null) {
            // Fallback to English
            message = languages.get("en").getString(key, "Missing: " + key);
        }

        // An ampersand followed by a valid Bukkit colour or format character becomes a
        // section-sign code, so "&aConfiguration reloaded successfully!" shows as green text. The
        // English fallback and the "Missing" marker are converted the same way.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Adds placeholder substitution on top of the single-argument lookup.
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        // Colour conversion happens before substitution, so an ampersand inside a placeholder
        // value stays a literal ampersand and does not change colour.
        String message = getMessage(key);

        // Iterates the caller's map in that map's own order. A null map throws
        // NullPointerException, as does a null value when its token is replaced.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Wraps each map key in percent signs and does a literal, non-regex replacement of
            // every occurrence. With en selected, "chunks-in-queue" and size=12 yields the
            // converted "Chunks in queue: 12" line. Tokens with no entry stay in the text, and
            // entries with no token are ignored. A value that itself contains a token such as
            // %count% may be replaced again by a later entry, depending on iteration order.
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }

        return message;
    }

    /**
     * Set by the constructor through setLanguage, so never null afterwards. It may read "en" even
     * when English failed to load.
     */
    public String getCurrentLanguageCode() {
        return currentLanguageCode;
    }

    /**
     * Looks up the static table, for example "Español" for "es". The code is always a table key,
     * so the result is not null once construction is done.
     */
    public String getCurrentLanguageName() {
        return LANGUAGE_NAMES.get(currentLanguageCode);
    }

    /**
     * Returns a new map with all fifteen entries, including codes with no loaded file; passing one
     * of those to setLanguage selects English. Changes to the returned map do not touch the static
     * table.
     */
    public Map<String, String> getAvailableLanguages() {
        return new HashMap<>(LANGUAGE_NAMES);
    }

    /**
     * Reads the files again without regenerating them, so hand edits made since construction take
     * effect. It also re-applies the config's language setting, replacing any code chosen earlier
     * through setLanguage.
     */
    public void reloadLanguages() {
        // Clearing first drops codes whose files were deleted since the last load, so they no
        // longer pass setLanguage's check.
        languages.clear();
        // Between the clear and the end of this call the map is briefly empty, and the current
        // selection is recomputed by the setLanguage call inside loadLanguages.
        loadLanguages();
    }
}
