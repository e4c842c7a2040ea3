import com.ibm.security.jgss.GSSManagerImpl;

import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Lists the mechanisms of the GSS-API manager and turns a host-based service
 * name into its Kerberos principal. Run it as README.md says.
 */
public class NameExample {

    public static void main(String[] args) throws Exception {
        GSSManager manager = new GSSManagerImpl();
        for (Oid mech : manager.getMechs()) {
            System.out.println("mechanism: " + mech);
        }
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        String service = args.length > 0 ? args[0] : "HTTP@www.example.com";
        GSSName name = manager.createName(service, GSSName.NT_HOSTBASED_SERVICE, krb5);
        System.out.println(service + " -> " + name);
    }
}
