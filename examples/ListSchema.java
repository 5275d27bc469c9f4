import SelleVex.GmailSchemaRegistry;

/**
 * Lists a provider's tables and views and its script names, or prints one script's text.
 * After the build: java -cp target/classes examples/ListSchema.java PROVIDER [SCRIPT]
 */
public class ListSchema {
   public static void main(String[] args) throws Exception {
      if (args.length == 0) {
         System.out.println("Usage: java -cp target/classes examples/ListSchema.java PROVIDER [SCRIPT]");
         return;
      }

      String provider = args[0];
      if (!GmailSchemaRegistry.hasProvider(provider)) {
         System.out.println("No such provider: " + provider);
         return;
      }

      GmailSchemaRegistry registry = GmailSchemaRegistry.forProvider(provider);
      if (args.length > 1) {
         String script = registry.getScript(args[1]);
         System.out.println(script != null ? script : provider + " has no script " + args[1]);
         return;
      }

      System.out.println("Tables and views: " + registry.getTables().size());
      for (String[] row : registry.getTables()) {
         // Row values come in name/value pairs after the kind, in no fixed order.
         for (int i = 1; i + 1 < row.length; i += 2) {
            if ("title".equals(row[i])) {
               System.out.println("  " + row[0] + " " + row[i + 1]);
            }
         }
      }

      String[] names = registry.getScriptNames();
      System.out.println("Scripts: " + names.length);
      for (String name : names) {
         System.out.println("  " + name);
      }
   }
}
