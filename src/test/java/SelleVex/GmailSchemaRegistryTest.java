/*
 * Exercises GmailSchemaRegistry through its static entry points hasProvider, forProvider and
 * getGmail, checking provider lookup, script lookup by file name and the rows each provider lists
 * as tables and views. Provider names are expected to match regardless of case and to hand back
 * registries that share one table list, while an unknown name yields an empty registry rather than
 * an error. Script names ignore case but need their extension, and the Gmail registry's system
 * scripts must read the same in every provider.
 */
package SelleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class GmailSchemaRegistryTest {
   /**
    * The four scripts that getGmail() must list exactly, and that IMAP and REST must return with
    * identical text.
    */
   private static final Set<String> SYSTEM_SCRIPTS = new HashSet<>(Arrays.asList(
         "SYS_ACTIVATELICENSE.RSB", "SYS_CLEARMETADATACACHE.RSB", "SYS_INSTALLTRIALLICENSE.RSB", "SYS_EXTENSIONCOLUMNS.RSD"));

   @Test
   public void opensProviderRegistries() throws Exception {
      assertTrue(GmailSchemaRegistry.hasProvider("REST"));
      assertTrue(GmailSchemaRegistry.forProvider("REST").hasScript("LABELS.RSD"));
      assertTrue(GmailSchemaRegistry.getGmail().hasScript("SYS_EXTENSIONCOLUMNS.RSD"));
      assertFalse(GmailSchemaRegistry.hasProvider("Pop3"));
   }

   @Test
   public void readsScriptByFileName() throws Exception {
      String labels = GmailSchemaRegistry.forProvider("REST").getScript("labels.rsd");
      assertNotNull(labels);
      assertTrue(labels.startsWith("<rsb:script><rsb:info title=\"Labels\""));
   }

   @Test
   public void listsScriptNamesInUpperCase() throws Exception {
      // Fixed counts of 4 for Gmail, 21 for IMAP and 51 for REST, so any change to a provider's
      // scripts must update these numbers.
      assertEquals(4, GmailSchemaRegistry.getGmail().getScriptNames().length);
      assertEquals(21, GmailSchemaRegistry.forProvider("IMAP").getScriptNames().length);
      String[] rest = GmailSchemaRegistry.forProvider("REST").getScriptNames();
      assertEquals(51, rest.length);
      for (String name : rest) {
         // Comparing with toUpperCase() proves that no listed name holds a lower-case letter.
         assertEquals(name.toUpperCase(), name);
      }
   }

   @Test
   public void listsRestTablesAndViews() throws Exception {
      assertEquals(16, GmailSchemaRegistry.forProvider("REST").getTables().size());
   }

   @Test
   public void providerNamesIgnoreCaseShareStateAndUnknownOnesAreEmpty() throws Exception {
      List<String[]> rest = GmailSchemaRegistry.forProvider("REST").getTables();
      // assertSame rather than assertEquals, because differently cased provider names must yield
      // the very same list object.
      assertSame(rest, GmailSchemaRegistry.forProvider("rest").getTables());
      assertSame(rest, GmailSchemaRegistry.forProvider("Rest").getTables());
      assertTrue(GmailSchemaRegistry.hasProvider("imap"));
      assertSame(GmailSchemaRegistry.getGmail().getTables(), GmailSchemaRegistry.forProvider("gmail").getTables());

      // An unknown provider still gives a registry, just an empty one, even though hasProvider
      // reports false for it.
      GmailSchemaRegistry unknown = GmailSchemaRegistry.forProvider("Pop3");
      assertNull(unknown.getScript("LABELS.RSD"));
      assertTrue(unknown.getTables().isEmpty());
      assertEquals(0, unknown.getScriptNames().length);

      // A null provider name must throw NullPointerException instead of being treated as unknown.
      try {
         GmailSchemaRegistry.forProvider(null);
         fail("forProvider(null) should throw");
      } catch (NullPointerException expected) {
      }
      try {
         GmailSchemaRegistry.hasProvider(null);
         fail("hasProvider(null) should throw");
      } catch (NullPointerException expected) {
      }
   }

   @Test
   public void scriptNamesIgnoreCaseButNeedTheirExtension() throws Exception {
      GmailSchemaRegistry rest = GmailSchemaRegistry.forProvider("REST");
      // The same instance for both spellings shows that lookups fold case, while the bare title
      // and the wrong .RSB extension both miss.
      assertSame(rest.getScript("LABELS.RSD"), rest.getScript("Labels.Rsd"));
      assertNull(rest.getScript("Labels"));
      assertFalse(rest.hasScript("LABELS.RSB"));
      // Null and empty script names miss quietly rather than throw, unlike null provider names.
      assertNull(rest.getScript(null));
      assertFalse(rest.hasScript(null));
      assertNull(rest.getScript(""));
      assertFalse(rest.hasScript(""));
   }

   @Test
   public void gmailHoldsOnlyTheSystemScriptsSharedByAllProviders() throws Exception {
      GmailSchemaRegistry gmail = GmailSchemaRegistry.getGmail();
      assertEquals(SYSTEM_SCRIPTS, new HashSet<>(Arrays.asList(gmail.getScriptNames())));
      for (String name : SYSTEM_SCRIPTS) {
         // The three-argument assertEquals uses the script name as its failure message.
         assertEquals(name, gmail.getScript(name), GmailSchemaRegistry.forProvider("IMAP").getScript(name));
         assertEquals(name, gmail.getScript(name), GmailSchemaRegistry.forProvider("REST").getScript(name));
      }
   }

   @Test
   public void restRowsAreKindThenPairsWithAScriptPerTitle() throws Exception {
      GmailSchemaRegistry rest = GmailSchemaRegistry.forProvider("REST");
      for (String[] row : rest.getTables()) {
         // An odd length means a kind in row[0] followed by whole name/value pairs, so length 5 is
         // a kind plus two pairs.
         assertEquals(1, row.length % 2);
         assertTrue(row[0], row[0].equals("TABLE") || row[0].equals("VIEW"));
         String title = null;
         for (int i = 1; i < row.length; i += 2) {
            if (row[i].equals("title")) {
               title = row[i + 1];
            }
         }
         assertNotNull(title);
         // Each title maps to a script named by upper-casing it and adding .RSD, so Labels gives
         // LABELS.RSD.
         assertTrue(title, rest.hasScript(title.toUpperCase() + ".RSD"));
      }
      // Only REST lists rows, while the Gmail and IMAP table lists are empty.
      assertTrue(GmailSchemaRegistry.getGmail().getTables().isEmpty());
      assertTrue(GmailSchemaRegistry.forProvider("IMAP").getTables().isEmpty());
   }
}
