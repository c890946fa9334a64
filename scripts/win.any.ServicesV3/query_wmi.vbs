' Queries WMI (root\cimv2) and prints the instances in the format that PropertiesRuntimeParser
' reads: [CLASS_STATISTICS] with count=N, then a node [i:<class>] per instance with a Prop=Value
' line per requested property that is not Null.
' Arguments: <class> <prop,prop,...> [<WQL condition>]
' Run as: cscript.exe /nologo query_wmi.vbs //U <class> <props> [<condition>]
' On an error its description goes to standard error and the exit code is 1.
Option Explicit
On Error Resume Next

Dim args, className, props, query, items, item, i, p, value
Set args = WScript.Arguments
If args.Count < 2 Then
	WScript.StdErr.WriteLine "Usage: query_wmi.vbs <class> <prop,prop,...> [<condition>]"
	WScript.Quit 1
End If
className = args(0)
props = Split(args(1), ",")
query = "SELECT " & args(1) & " FROM " & className
If args.Count > 2 Then query = query & " WHERE " & args(2)

Set items = GetObject("winmgmts:{impersonationLevel=impersonate}!\\.\root\cimv2").ExecQuery(query)
CheckError
' Counting runs the query, so a bad class or query fails here.
i = items.Count
CheckError
WScript.Echo "[CLASS_STATISTICS]"
WScript.Echo "count=" & i

i = 0
For Each item In items
	WScript.Echo "[" & i & ":" & className & "]"
	For Each p In props
		value = item.Properties_(Trim(p)).Value
		CheckError
		If Not IsNull(value) Then
			WScript.Echo Trim(p) & "=" & Replace(Replace(Replace(value, vbCrLf, " "), vbCr, " "), vbLf, " ")
		End If
	Next
	i = i + 1
Next
CheckError

Sub CheckError()
	If Err.Number <> 0 Then
		WScript.StdErr.WriteLine "WMI error 0x" & Hex(Err.Number) & ": " & Err.Description
		WScript.Quit 1
	End If
End Sub
