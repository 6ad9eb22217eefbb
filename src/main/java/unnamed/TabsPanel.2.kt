package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoadingScreen(loadingState: TabsViewModel.LoadState) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            CircularProgressIndicator()
            // Keeps a fixed 48dp gap between the indicator and the status text.
            Spacer(modifier = Modifier.width(48.dp))
            // Any state other than these three still shows text, with the state's name in the
            // message, rather than leaving the row blank.
            val message = when (loadingState) {
                TabsViewModel.LoadState.START_UP -> "Account loading..."
                TabsViewModel.LoadState.WAITING_DETAILS -> "Waiting for business details..."
                TabsViewModel.LoadState.LOADING -> "Fetching business data..."
                else -> "Unknown loading state ${loadingState}..."
            }
            StatusText(message)
        }
    }
}

private fun resetIndex(state: MutableIntState, index: Int)
{
    state.setCounterValue(index)
}

private fun onTabSubmit(viewModel: TabsViewModel, tabTitle: MutableState<String>, tabLabel: State<String>, label: String)
{
    // The label is written into tabTitle before tabTitle is read for submit, so submit gets the
    // value read after the write. Swapping the two lines would change what is submitted.
    tabTitle.setLabelText(label)
    val id = tabLabel.readTabLabel()
    viewModel.navigator.submit(id, tabTitle.readTabTitle())
}

private fun onTabSave(viewModel: TabsViewModel, tabLabel: State<String>)
{
    viewModel.navigator.save(tabLabel.readTabLabel())
}

private fun clearFlag(flag: MutableState<Boolean>)
{
    flag.setTabSelected(false)
}

private fun onTabSelected(viewModel: TabsViewModel, query: String)
{
    viewModel.setQuery(query)
}

@Composable
private fun TabTitle(title: String)
{
    Text(
        title,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}

// Selects the loaded account only when both the details and their id are present.
private fun onAccountLoaded(accountState: State<AccountDetails?>, viewModel: TabsViewModel, tabSelected: MutableState<Boolean>)
{
    accountState.readAccountDetails()
        ?.accountId()
        ?.let { id ->
            viewModel.selectAccount(id)
            // Runs only after selectAccount, so this call never sets the flag without also making
            // a selection. When the details or the id are null, the flag is left as it was.
            tabSelected.setTabSelected(true)
        }
}

private fun onTabClose(viewModel: TabsViewModel)
{
    viewModel.sessionManager.close()
}

private fun setFlagTrue(flag: MutableState<Boolean>)
{
    flag.setShowDialog(true)
}

private fun showMenu(flag: MutableState<Boolean>)
{
    flag.setShowMenu(true)
}

private fun onTabRefresh(viewModel: TabsViewModel)
{
    viewModel.resetSettings()
}
