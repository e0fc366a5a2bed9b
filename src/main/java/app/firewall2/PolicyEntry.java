/*
 * Plain holder pairing a firewall rule type code with its address string.
 */
package app.firewall2;

public class PolicyEntry {
   public String address;
   public int type;

   public PolicyEntry() {
   }

   public PolicyEntry(int type, String address) {
      this.type = type;
      this.address = address;
   }
}
