/*
 * Adapts one androidx contract, chosen by kind, to an untyped Object-to-Object contract. Each of
 * the three methods delegates to the contract fixed at construction.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * The activity-result contract of one kind, served by androidx: 0 open a document (input: mime types), 1 open a
 * document tree (input: initial Uri or null), 2 open several documents (input: mime types), 3 ask several runtime
 * permissions (input: names; result: name to granted), 4 ask one runtime permission (input: name; result: granted).
 */
public final class ContractFactory extends ActivityResultContract<Object, Object> {
    public final byte kind;
    public final ActivityResultContract contract;

    public ContractFactory(byte kind) {
        this.kind = kind;
        // Any kind other than 0 to 3, including negatives, falls to RequestPermission.
        switch (kind) {
            case 0:
                contract = new ActivityResultContracts.OpenDocument();
                break;
            case 1:
                contract = new ActivityResultContracts.OpenDocumentTree();
                break;
            case 2:
                contract = new ActivityResultContracts.OpenMultipleDocuments();
                break;
            case 3:
                contract = new ActivityResultContracts.RequestMultiplePermissions();
                break;
            default:
                contract = new ActivityResultContracts.RequestPermission();
                break;
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        // The input passes through untyped. An input of the wrong type for this kind fails inside
        // the delegate with a ClassCastException.
        return contract.createIntent(context, input);
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        // The result type follows the kind: a Uri, a list of Uris, a map of names to granted, or a
        // Boolean.
        return contract.parseResult(resultCode, intent);
    }

    @Override
    public SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
        // The delegate's synchronous result lets, for example, an already granted permission
        // resolve without launching anything.
        return contract.getSynchronousResult(context, input);
    }
}
