/*
 * Turns a download error code into a user-facing message in one of five languages. The public
 * entry point picks a table for the chosen language, and that table picks the message for the
 * error code. Nothing is cached and no state is kept, so calls can come in any order and from any
 * thread. Every table is a `when` expression with no `else` branch, so the compiler requires each
 * language and each error code to be covered. A new constant in either enum will not build until
 * every table has text for it.
 */
package com.melnevio.i18n

import com.melnevio.domain.DownloadErrorCode

/**
 * [DownloadErrorCode] → 사용자 언어 메시지.
 */
object DownloadErrorText {

    /**
     * The result is always one of the string literals below. There is no fallback language,
     * because each Language constant maps straight to its own table. Example:
     * `of(DownloadErrorCode.CANCELED, Language.ENGLISH)` goes through `english` and returns
     * "Canceled".
     */
    fun of(code: DownloadErrorCode, language: Language): String = when (language) {
        Language.KOREAN -> korean(code)
        Language.ENGLISH -> english(code)
        Language.JAPANESE -> japanese(code)
        Language.CHINESE_SIMPLIFIED -> chinese(code)
        // Adding a Language constant needs a branch here and a new private table that covers every
        // DownloadErrorCode. Without the branch this `when` stops being exhaustive and the file
        // fails to compile.
        Language.SPANISH -> spanish(code)
    }

    /**
     * Korean table. Each branch matches exactly one constant, so the order of branches does not
     * change any result. Every table keeps the same order, which makes it easy to compare lines
     * across languages.
     */
    private fun korean(code: DownloadErrorCode): String = when (code) {
        DownloadErrorCode.CANCELED -> "취소됨"
        DownloadErrorCode.INTERRUPTED_RESTART -> "앱이 종료되어 중단되었습니다. 다시 시도하세요."
        DownloadErrorCode.DOWNLOAD_FAILED -> "다운로드 실패"
        DownloadErrorCode.YTDLP_NOT_FOUND -> "yt-dlp를 찾을 수 없습니다. yt-dlp를 설치해주세요."
        DownloadErrorCode.COOKIE_ACCESS -> "브라우저 쿠키에 접근할 수 없습니다. Chrome을 설치하고 해당 사이트에 로그인한 후 다시 시도하세요."
        // This text contains `\n` breaks: a blank line, then a numbered two-step list. It only
        // reads as a list where line breaks are rendered, and the same layout is repeated in every
        // language.
        DownloadErrorCode.COOKIE_ACCESS_SAFARI -> "Safari 쿠키 접근 권한이 없습니다.\n\n해결 방법:\n1. Chrome을 설치하고 해당 사이트에 로그인 후 다시 시도\n2. 또는 시스템 설정 > 개인정보 보호 및 보안 > 전체 디스크 접근 권한에서 SVD 허용"
        DownloadErrorCode.BROWSER_RUNNING -> "브라우저가 실행 중입니다. 브라우저를 종료하고 다시 시도하세요."
        DownloadErrorCode.LOGIN_REQUIRED -> "로그인이 필요한 영상입니다. 브라우저에서 해당 사이트에 로그인한 후 다시 시도하세요."
        DownloadErrorCode.PRIVATE_VIDEO -> "비공개 영상입니다. 접근 권한이 있는 계정으로 로그인하세요."
        DownloadErrorCode.NO_FORMATS -> "사용 가능한 포맷이 없습니다."
        // The 60-second figure is fixed text in each language, not a parameter. Changing the
        // duration means editing this message in all five tables.
        DownloadErrorCode.QUERY_TIMEOUT -> "조회 시간 초과 (60초)"
        DownloadErrorCode.QUERY_FAILED -> "포맷 조회 실패"
        DownloadErrorCode.RECORDING_FILE_MISSING -> "녹화 파일을 찾을 수 없습니다"
        DownloadErrorCode.RECORDING_TOO_SHORT -> "녹화분이 너무 짧아 저장하지 않았습니다"
        // Both merge messages tell the user that the source files remain. This is fixed wording in
        // every language and is not built from the merge result.
        DownloadErrorCode.MERGE_INCOMPATIBLE -> "영상 형식(코덱·해상도)이 달라 합칠 수 없습니다. 원본은 그대로 있습니다"
        DownloadErrorCode.MERGE_FAILED -> "합치기에 실패했습니다. 원본은 그대로 있습니다"
        // The HTTP status numbers 403 and 429 are written into the text itself. The user sees them
        // as part of the message; the caller does not append them.
        DownloadErrorCode.ACCESS_FORBIDDEN -> "서버가 접근을 거부했습니다 (403). 브라우저에서 해당 사이트에 로그인했는지 확인하고, 설정에서 쿠키 브라우저를 실제 사용하는 브라우저로 바꾼 뒤 다시 시도하세요."
        DownloadErrorCode.RATE_LIMITED -> "요청이 너무 많아 서버가 잠시 막았습니다 (429). Google Drive 등은 짧은 시간에 큰 영상을 여러 개 받으면 연결을 일시적으로 제한합니다. 잠시 후, 또는 다른 네트워크에서 다시 시도하세요."
        // The last sentence warns that a step after the download needs about the file's size
        // again. So the free space asked for is roughly twice the file's size in total.
        DownloadErrorCode.DISK_FULL -> "저장 공간이 부족합니다. 공간을 확보한 뒤 다시 시도하세요. 다 받은 뒤 정리하는 단계에서 파일 크기만큼 공간이 한 번 더 필요합니다."
        // This message covers a save folder that is gone, for example on a disconnected drive. It
        // is separate from DISK_FULL, so the user is not told to free space when the folder cannot
        // be found.
        DownloadErrorCode.SAVE_FOLDER_MISSING -> "저장 폴더를 찾을 수 없습니다. 외장 드라이브나 다른 드라이브에 있다면 연결돼 있는지 확인하거나, 저장 위치를 바꾼 뒤 다시 시도하세요."
    }

    /**
     * English table, with the same codes, order and layout as the Korean one. Reading a code's
     * meaning here is the quickest check when editing the other languages.
     */
    private fun english(code: DownloadErrorCode): String = when (code) {
        DownloadErrorCode.CANCELED -> "Canceled"
        DownloadErrorCode.INTERRUPTED_RESTART -> "Interrupted because the app was closed. Please try again."
        DownloadErrorCode.DOWNLOAD_FAILED -> "Download failed"
        DownloadErrorCode.YTDLP_NOT_FOUND -> "yt-dlp not found. Please install yt-dlp."
        DownloadErrorCode.COOKIE_ACCESS -> "Can't access browser cookies. Install Chrome, log in to the site, and try again."
        // Same layout as the Korean Safari text: a blank line, then a two-step list. The settings
        // path is written as text only, with the ">" signs separating menu levels.
        DownloadErrorCode.COOKIE_ACCESS_SAFARI -> "No permission to access Safari cookies.\n\nHow to fix:\n1. Install Chrome, log in to the site, and try again\n2. Or allow SVD in System Settings > Privacy & Security > Full Disk Access"
        DownloadErrorCode.BROWSER_RUNNING -> "The browser is running. Close it and try again."
        DownloadErrorCode.LOGIN_REQUIRED -> "This video requires login. Log in to the site in your browser and try again."
        DownloadErrorCode.PRIVATE_VIDEO -> "This video is private. Log in with an account that has access."
        DownloadErrorCode.NO_FORMATS -> "No available formats."
        DownloadErrorCode.QUERY_TIMEOUT -> "Query timed out (60s)"
        DownloadErrorCode.QUERY_FAILED -> "Failed to load formats"
        DownloadErrorCode.RECORDING_FILE_MISSING -> "Recording file not found"
        DownloadErrorCode.RECORDING_TOO_SHORT -> "Recording was too short to save"
        DownloadErrorCode.MERGE_INCOMPATIBLE -> "Videos have different formats (codec or resolution) and can't be joined. Originals are untouched"
        DownloadErrorCode.MERGE_FAILED -> "Joining failed. Originals are untouched"
        DownloadErrorCode.ACCESS_FORBIDDEN -> "The server refused access (403). Make sure you are logged in to the site in your browser, then set the cookie browser in Settings to the browser you actually use and try again."
        // Google Drive is named as one example site, and every language carries the same example.
        // Changing the example means editing all five tables.
        DownloadErrorCode.RATE_LIMITED -> "The server is temporarily limiting requests (429). Sites like Google Drive do this after several large videos are downloaded in a short time. Please try again later, or from a different network."
        DownloadErrorCode.DISK_FULL -> "Not enough free space. Free up some space and try again. The tidy-up step after the download needs about as much space again as the file itself."
        DownloadErrorCode.SAVE_FOLDER_MISSING -> "The save folder can't be found. If it is on an external or second drive, check that the drive is connected, or change the save location, then try again."
    }

    /**
     * Japanese table. Brand and tool names such as Chrome, Safari, SVD and yt-dlp stay in Latin
     * script here, as in every other table.
     */
    private fun japanese(code: DownloadErrorCode): String = when (code) {
        DownloadErrorCode.CANCELED -> "キャンセルされました"
        DownloadErrorCode.INTERRUPTED_RESTART -> "アプリが終了したため中断されました。もう一度お試しください。"
        DownloadErrorCode.DOWNLOAD_FAILED -> "ダウンロードに失敗しました"
        DownloadErrorCode.YTDLP_NOT_FOUND -> "yt-dlp が見つかりません。yt-dlp をインストールしてください。"
        DownloadErrorCode.COOKIE_ACCESS -> "ブラウザの Cookie にアクセスできません。Chrome をインストールし、該当サイトにログインしてから再度お試しください。"
        DownloadErrorCode.COOKIE_ACCESS_SAFARI -> "Safari の Cookie にアクセスする権限がありません。\n\n解決方法:\n1. Chrome をインストールして該当サイトにログイン後、再度お試しください\n2. または システム設定 > プライバシーとセキュリティ > フルディスクアクセス で SVD を許可してください"
        DownloadErrorCode.BROWSER_RUNNING -> "ブラウザが実行中です。ブラウザを終了してから再度お試しください。"
        DownloadErrorCode.LOGIN_REQUIRED -> "この動画はログインが必要です。ブラウザで該当サイトにログインしてから再度お試しください。"
        DownloadErrorCode.PRIVATE_VIDEO -> "非公開の動画です。アクセス権限のあるアカウントでログインしてください。"
        DownloadErrorCode.NO_FORMATS -> "利用可能なフォーマットがありません。"
        // The 60-second note here uses full-width parentheses, while the 403 and 429 notes below
        // use ASCII ones. This is wording only and has no effect on lookup.
        DownloadErrorCode.QUERY_TIMEOUT -> "照会がタイムアウトしました（60秒）"
        DownloadErrorCode.QUERY_FAILED -> "フォーマットの取得に失敗しました"
        DownloadErrorCode.RECORDING_FILE_MISSING -> "録画ファイルが見つかりません"
        DownloadErrorCode.RECORDING_TOO_SHORT -> "録画が短すぎるため保存しませんでした"
        DownloadErrorCode.MERGE_INCOMPATIBLE -> "動画の形式（コーデック・解像度）が異なるため結合できません。元のファイルはそのままです"
        DownloadErrorCode.MERGE_FAILED -> "結合に失敗しました。元のファイルはそのままです"
        DownloadErrorCode.ACCESS_FORBIDDEN -> "サーバーがアクセスを拒否しました (403)。ブラウザで該当サイトにログインしているか確認し、設定のCookieブラウザを実際に使っているブラウザに変更してから再試行してください。"
        DownloadErrorCode.RATE_LIMITED -> "リクエストが多すぎるため、サーバーが一時的に制限しています (429)。Google Drive などは短時間に大きな動画を複数ダウンロードすると接続を一時的に制限します。しばらくしてから、または別のネットワークで再試行してください。"
        DownloadErrorCode.DISK_FULL -> "保存容量が足りません。空き容量を確保してから再試行してください。ダウンロード後の整理で、ファイルと同じくらいの容量がもう一度必要になります。"
        DownloadErrorCode.SAVE_FOLDER_MISSING -> "保存フォルダが見つかりません。外付けや追加のドライブなら接続を確認するか、保存場所を選び直してから再試行してください。"
    }

    /**
     * Simplified Chinese table, reached only through `Language.CHINESE_SIMPLIFIED`. The dispatch
     * above has no other Chinese variant, so any added variant needs its own branch and table.
     */
    private fun chinese(code: DownloadErrorCode): String = when (code) {
        DownloadErrorCode.CANCELED -> "已取消"
        DownloadErrorCode.INTERRUPTED_RESTART -> "因应用退出而中断，请重试。"
        DownloadErrorCode.DOWNLOAD_FAILED -> "下载失败"
        DownloadErrorCode.YTDLP_NOT_FOUND -> "未找到 yt-dlp，请安装 yt-dlp。"
        DownloadErrorCode.COOKIE_ACCESS -> "无法访问浏览器 Cookie。请安装 Chrome 并登录该网站后重试。"
        // Uses full-width punctuation around the `\n` breaks but keeps the same
        // blank-line-then-list structure as the other Safari messages.
        DownloadErrorCode.COOKIE_ACCESS_SAFARI -> "没有访问 Safari Cookie 的权限。\n\n解决方法：\n1. 安装 Chrome 并登录该网站后重试\n2. 或在 系统设置 > 隐私与安全性 > 完全磁盘访问权限 中允许 SVD"
        DownloadErrorCode.BROWSER_RUNNING -> "浏览器正在运行，请关闭浏览器后重试。"
        DownloadErrorCode.LOGIN_REQUIRED -> "该视频需要登录。请在浏览器中登录该网站后重试。"
        DownloadErrorCode.PRIVATE_VIDEO -> "这是私密视频，请使用有访问权限的账号登录。"
        DownloadErrorCode.NO_FORMATS -> "没有可用的格式。"
        DownloadErrorCode.QUERY_TIMEOUT -> "查询超时（60秒）"
        DownloadErrorCode.QUERY_FAILED -> "加载格式失败"
        DownloadErrorCode.RECORDING_FILE_MISSING -> "未找到录制文件"
        DownloadErrorCode.RECORDING_TOO_SHORT -> "录制内容过短，未保存"
        DownloadErrorCode.MERGE_INCOMPATIBLE -> "视频格式（编码或分辨率）不同，无法合并。原文件保持不变"
        DownloadErrorCode.MERGE_FAILED -> "合并失败。原文件保持不变"
        DownloadErrorCode.ACCESS_FORBIDDEN -> "服务器拒绝了访问 (403)。请确认已在浏览器中登录该网站，并在设置中将 Cookie 浏览器改为您实际使用的浏览器后重试。"
        DownloadErrorCode.RATE_LIMITED -> "请求过多，服务器暂时限制了访问 (429)。Google Drive 等网站在短时间内下载多个大视频后会暂时限制连接。请稍后或换一个网络再试。"
        DownloadErrorCode.DISK_FULL -> "存储空间不足。请先释放空间后重试。下载完成后的整理步骤还需要与文件本身相当的空间。"
        DownloadErrorCode.SAVE_FOLDER_MISSING -> "找不到保存文件夹。如果它在外接或其他硬盘上，请确认硬盘已连接，或重新选择保存位置后重试。"
    }

    /**
     * Spanish table. Like the others, it must list every DownloadErrorCode; the compiler catches a
     * missing one, not a runtime check.
     */
    private fun spanish(code: DownloadErrorCode): String = when (code) {
        DownloadErrorCode.CANCELED -> "Cancelado"
        DownloadErrorCode.INTERRUPTED_RESTART -> "Se interrumpió porque la aplicación se cerró. Inténtalo de nuevo."
        DownloadErrorCode.DOWNLOAD_FAILED -> "Error al descargar"
        DownloadErrorCode.YTDLP_NOT_FOUND -> "No se encontró yt-dlp. Instala yt-dlp."
        DownloadErrorCode.COOKIE_ACCESS -> "No se puede acceder a las cookies del navegador. Instala Chrome, inicia sesión en el sitio y vuelve a intentarlo."
        DownloadErrorCode.COOKIE_ACCESS_SAFARI -> "No hay permiso para acceder a las cookies de Safari.\n\nCómo solucionarlo:\n1. Instala Chrome, inicia sesión en el sitio y vuelve a intentarlo\n2. O permite SVD en Ajustes del sistema > Privacidad y seguridad > Acceso completo al disco"
        DownloadErrorCode.BROWSER_RUNNING -> "El navegador está en ejecución. Ciérralo e inténtalo de nuevo."
        DownloadErrorCode.LOGIN_REQUIRED -> "Este video requiere iniciar sesión. Inicia sesión en el sitio en tu navegador y vuelve a intentarlo."
        DownloadErrorCode.PRIVATE_VIDEO -> "Este video es privado. Inicia sesión con una cuenta que tenga acceso."
        DownloadErrorCode.NO_FORMATS -> "No hay formatos disponibles."
        // Uses "60 s" with a space, unlike the other tables. This is text only, so the duration is
        // still written out separately in each language.
        DownloadErrorCode.QUERY_TIMEOUT -> "Tiempo de espera agotado (60 s)"
        DownloadErrorCode.QUERY_FAILED -> "Error al cargar los formatos"
        DownloadErrorCode.RECORDING_FILE_MISSING -> "No se encontró el archivo de grabación"
        DownloadErrorCode.RECORDING_TOO_SHORT -> "La grabación era demasiado corta para guardarla"
        DownloadErrorCode.MERGE_INCOMPATIBLE -> "Los videos tienen formatos distintos (códec o resolución) y no se pueden unir. Los originales no se modificaron"
        DownloadErrorCode.MERGE_FAILED -> "No se pudo unir. Los originales no se modificaron"
        DownloadErrorCode.ACCESS_FORBIDDEN -> "El servidor denegó el acceso (403). Comprueba que has iniciado sesión en el sitio en tu navegador, luego cambia el navegador de cookies en Ajustes al que usas realmente e inténtalo de nuevo."
        DownloadErrorCode.RATE_LIMITED -> "El servidor está limitando las solicitudes temporalmente (429). Sitios como Google Drive lo hacen tras descargar varios vídeos grandes en poco tiempo. Inténtalo más tarde o desde otra red."
        DownloadErrorCode.DISK_FULL -> "No hay espacio suficiente. Libera espacio e inténtalo de nuevo. El paso de organización tras la descarga necesita otro tanto de espacio como el propio archivo."
        // Last entry of the last table. A new DownloadErrorCode needs a line here and in the four
        // tables above before the object compiles again.
        DownloadErrorCode.SAVE_FOLDER_MISSING -> "No se encuentra la carpeta de guardado. Si está en un disco externo o secundario, comprueba que esté conectado, o vuelve a elegir la ubicación de guardado e inténtalo de nuevo."
    }
}
